// Stand-in for the SSL VPN gateway, the maker's server, which cannot be had. On 127.0.0.1 it takes
// `CONNECT /tunnel` over TLS: a wrong or missing session cookie gets 401 and the connection closed;
// the right one gets 200 with an X-Tunnel-Address from a small pool (one per open connection),
// and then every frame (2-byte length, packet) comes back as it was sent. Its key is self-signed,
// made by keytool at the JVM's javax.net.ssl.keyStore when missing.
package stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLServerSocketFactory
import kotlin.concurrent.thread

class Gateway(port: Int, private val cookie: String) : Thread() {
    private val server: ServerSocket
    private val used = mutableSetOf<Int>()
    val port get() = server.localPort

    init {
        val store = System.getProperty("javax.net.ssl.keyStore")
        if (!File(store).exists()) {
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store,
                "-storepass", System.getProperty("javax.net.ssl.keyStorePassword"), "-alias", "gateway",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor()
        }
        server = SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getLoopbackAddress())
        isDaemon = true
    }

    override fun run() {
        while (true) {
            val socket = server.accept()
            thread { serve(socket) }
        }
    }

    @Suppress("DEPRECATION")
    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream())
        val out = DataOutputStream(socket.getOutputStream())
        val request = generateSequence { input.readLine()?.ifEmpty { null } }.toList()
        if ("Cookie: $cookie" !in request) {
            out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".toByteArray())
            return
        }
        val n = synchronized(used) { (2..254).first { used.add(it) } }
        try {
            out.write("HTTP/1.1 200 OK\r\nX-Tunnel-Address: 10.8.0.$n/24\r\n\r\n".toByteArray())
            while (true) {
                val frame = ByteArray(input.readUnsignedShort())
                input.readFully(frame)
                out.write(byteArrayOf((frame.size shr 8).toByte(), frame.size.toByte()) + frame)
            }
        } catch (_: Exception) {
        } finally {
            synchronized(used) { used.remove(n) }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val gateway = Gateway(args[0].toInt(), args[1])
            println("gateway: listening on 127.0.0.1:${gateway.port}")
            gateway.run()
        }
    }
}

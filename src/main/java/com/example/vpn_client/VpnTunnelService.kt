/*
 * Runs an SSL VPN over one TLS socket: a CONNECT intent opens it, sends an HTTP CONNECT with the
 * session cookie, takes the tunnel address from the 200 reply's header and builds the interface.
 * The connect thread then copies gateway frames into the interface, while a thread started by each
 * establish copies interface packets out as frames. connect and disconnect bump generation and
 * close the old socket and interface, so only the newest connect thread reports its failure.
 * applyNetworkConfig and applyDefaultRoute rebuild the interface over the same socket.
 */
package com.example.vpn_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/**
 * The SSL tunnel: one TLS connection to the gateway carries the interface's packets as frames,
 * each a 2-byte big-endian length and then the packet.
 */
class VpnTunnelService : VpnService() {

    /**
     * Static, so status, last error and callback outlive any instance; report invokes the callback
     * on whichever thread is reporting.
     */
    companion object {
        var currentStatus: String = "disconnected"
        var lastError: String? = null
        var statusCallback: ((String) -> Unit)? = null
        private var instance: VpnTunnelService? = null

        fun getInstance(): VpnTunnelService? = instance
    }

    @Volatile private var socket: Socket? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    // Each connect or disconnect starts a new generation, so a worker of an older one stays quiet.
    @Volatile private var generation = 0
    @Volatile private var txBytes = 0L
    @Volatile private var rxBytes = 0L
    private var address = ""
    private var dnsServers: List<String> = emptyList()
    private var routes: List<String> = emptyList()
    private var mtu = 1380

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.example.vpn_client.CONNECT" -> connect(intent)
            "com.example.vpn_client.DISCONNECT" -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "vpn")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VPN")
            .build())
        // Closing here makes the previous connect thread's read fail; because its gen no longer
        // matches, that thread stays quiet.
        val gen = ++generation
        close()
        lastError = null
        report("connecting")
        val server = intent.getStringExtra("server") ?: ""
        val port = intent.getIntExtra("port", 443)
        val cookie = intent.getStringExtra("sessionCookie") ?: ""
        dnsServers = intent.getStringArrayListExtra("dnsServers") ?: emptyList()
        val given = intent.getStringArrayListExtra("routes") ?: emptyList<String>()
        routes = if (intent.getBooleanExtra("splitRouting", true)) given else emptyList()
        // Values left by applyNetworkConfig last only until the next connect.
        mtu = 1380
        txBytes = 0
        rxBytes = 0
        Thread {
            try {
                val s = SSLSocketFactory.getDefault().createSocket(server, port)
                socket = s
                // protect keeps this socket's own traffic out of the VPN interface.
                protect(s)
                s.getOutputStream().write("CONNECT /tunnel HTTP/1.1\r\nHost: $server\r\nCookie: $cookie\r\n\r\n".toByteArray())
                val input = DataInputStream(s.getInputStream())
                val status = readLine(input)
                val headers = generateSequence { readLine(input).ifEmpty { null } }.toList()
                // The status line's second word must be 200: "HTTP/1.1 401 Unauthorized" fails,
                // and that whole line ends up in lastError.
                if (status.split(" ").getOrNull(1) != "200") throw IOException("gateway refused: $status")
                address = headers.firstOrNull { it.startsWith("X-Tunnel-Address:", true) }
                    ?.substringAfter(':')?.trim() ?: throw IOException("gateway gave no X-Tunnel-Address")
                establish()
                report("connected")
                while (true) {
                    // Each frame is a 2-byte big-endian length, from 0 to 65535, followed by that
                    // many bytes.
                    val packet = ByteArray(input.readUnsignedShort())
                    input.readFully(packet)
                    rxBytes += packet.size
                    FileOutputStream(tun!!.fileDescriptor).write(packet)
                }
            } catch (e: Exception) {
                if (gen == generation) {
                    // An EOF from readUnsignedShort carries no message, so it becomes "connection
                    // lost".
                    lastError = e.message ?: "connection lost"
                    close()
                    report("error")
                }
            }
        }.start()
    }

    /**
     * Reads one unbuffered byte at a time up to LF and drops trailing CRs, so the frames after the
     * blank header line stay in the stream. End of stream throws, and connect reports it.
     */
    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw EOFException("connection closed by the gateway")
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    // Builds the interface from the current settings; the new one replaces the previous.
    private fun establish() {
        val builder = Builder().setSession("vpn_client").setMtu(mtu)
        address.split("/").let { builder.addAddress(it[0], it.getOrNull(1)?.toInt() ?: 32) }
        dnsServers.forEach { builder.addDnsServer(it) }
        routes.ifEmpty { listOf("0.0.0.0/0") }.forEach { route ->
            route.split("/").let { builder.addRoute(it[0], it.getOrNull(1)?.toInt() ?: 32) }
        }
        // Builder.establish gives null when the app is not prepared for VPN.
        val fd = builder.establish() ?: throw IOException("the VPN interface was not established")
        val old = tun
        // The new descriptor is published before the old one is closed, so the connect thread
        // writes its next packet into the new interface; closing the old one ends its reading
        // thread.
        tun = fd
        old?.close()
        val out = socket!!.getOutputStream()
        Thread {
            val input = FileInputStream(fd.fileDescriptor)
            val buffer = ByteArray(65535)
            try {
                while (true) {
                    val n = input.read(buffer)
                    if (n <= 0) break
                    txBytes += n
                    // Header and packet go out in one write: n = 300 gives 0x01, 0x2C, then the
                    // 300 bytes.
                    out.write(byteArrayOf((n shr 8).toByte(), n.toByte()) + buffer.copyOf(n))
                }
            } catch (_: IOException) {}
        }.start()
    }

    private fun close() {
        val s = socket
        socket = null
        // Closing the socket makes the connect thread's blocking read throw.
        try { s?.close() } catch (_: IOException) {}
        try { tun?.close() } catch (_: IOException) {}
        tun = null
    }

    private fun disconnect() {
        generation++
        close()
        report("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun report(status: String) {
        currentStatus = status
        statusCallback?.invoke(status)
    }

    fun applyNetworkConfig(dnsServers: List<String>, routes: List<String>, mtu: Int) {
        // Empty DNS keeps the previous servers; empty routes mean the default route.
        if (dnsServers.isNotEmpty()) this.dnsServers = dnsServers
        this.routes = routes
        this.mtu = mtu
        // With no interface up, the values are only stored, and the next connect replaces them.
        if (tun != null) establish()
    }

    fun applyDefaultRoute() {
        routes = emptyList()
        if (tun != null) establish()
    }

    fun getTunnelStats(): Map<String, Any> =
        mapOf("txBytes" to txBytes, "rxBytes" to rxBytes, "status" to currentStatus)
}

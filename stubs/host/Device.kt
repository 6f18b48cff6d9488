// Stand-ins for the parts of the phone that Robolectric lacks, registered in robolectric.properties:
// - ShadowTunBuilder: the TUN device under VpnService.Builder. establish() prints the interface
//   asked for and returns one end of a local socket pair; the other end is the phone's apps.
//   ShadowTunFd: closing that descriptor takes the device away, both ends.
// - ShadowGoBackend: the userspace WireGuard device (libwg-go, which cannot load on the JVM). Up,
//   it plays the far end in the plainest way: each packet read from the TUN is counted as sent
//   and written back, counted as received.
// - ShadowRawFd: libcore's acquireRawFd, which ParcelFileDescriptor.detachFd calls.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.GoBackend
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowIoUtils
import org.robolectric.shadows.ShadowParcelFileDescriptor

private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dns = mutableListOf<String>()
    private var mtu = 0

    private fun add(list: MutableList<String>, item: String): VpnService.Builder {
        list += item
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = add(addresses, "$address/$prefixLength")

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int) = add(addresses, "${address.hostAddress}/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = add(routes, "$address/$prefixLength")

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int) = add(routes, "${address.hostAddress}/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = add(dns, address)

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        this.mtu = mtu
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        say("interface: addresses=$addresses dns=$dns routes=$routes mtu=$mtu")
        val path = Files.createTempDirectory("tun").resolve("s")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        val tun = Tun(outer.get(builder), SocketChannel.open(UnixDomainSocketAddress.of(path)), server.accept())
        server.close()
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(tun.device) as Int
        tuns[fd] = tun
        apps = tun.apps
        return ParcelFileDescriptor(FileDescriptor().also { fdField.setInt(it, fd) })
    }

    class Tun(val service: Any, val apps: SocketChannel, val device: SocketChannel) {
        fun close() {
            apps.close()
            device.close()
        }
    }

    companion object {
        private val outer = VpnService.Builder::class.java.getDeclaredField("this$0").apply { isAccessible = true }
        /** The open TUN devices by descriptor; the service that established one is bound to it. */
        val tuns = ConcurrentHashMap<Int, Tun>()
        /** The phone's apps' end of the newest TUN device. */
        @Volatile var apps: SocketChannel? = null
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation
    override fun close() {
        val fd = pfd.fileDescriptor
        ShadowTunBuilder.tuns.remove(fdField.getInt(fd))?.let {
            it.close()
            fdField.setInt(fd, -1)
        }
        super.close()
    }
}

@Implements(GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {
    private class Device(val tun: SocketChannel, val peer: String) : Thread() {
        @Volatile var tx = 0L
        @Volatile var rx = 0L

        override fun run() {
            val packet = ByteBuffer.allocate(65535)
            try {
                while (tun.read(packet.clear()) > 0) {
                    tx += packet.position()
                    rx += packet.position()
                    tun.write(packet.flip())
                }
            } catch (_: Exception) {}
        }
    }

    companion object {
        private val devices = ConcurrentHashMap<Int, Device>()

        @Implementation @JvmStatic
        fun wgTurnOn(ifName: String, tunFd: Int, settings: String): Int {
            val peer = settings.lines().first { it.startsWith("public_key=") }
            devices[tunFd] = Device(ShadowTunBuilder.tuns[tunFd]!!.device, peer).apply { start() }
            return tunFd
        }

        @Implementation @JvmStatic
        fun wgTurnOff(handle: Int) {
            devices.remove(handle)
            ShadowTunBuilder.tuns.remove(handle)?.close()
        }

        @Implementation @JvmStatic
        fun wgGetConfig(handle: Int): String? =
            devices[handle]?.let { "${it.peer}\nrx_bytes=${it.rx}\ntx_bytes=${it.tx}\n" }

        @Implementation @JvmStatic
        fun wgGetSocketV4(handle: Int) = -1

        @Implementation @JvmStatic
        fun wgGetSocketV6(handle: Int) = -1

        @Implementation @JvmStatic
        fun wgVersion() = "stand-in"
    }
}

@Implements(className = "libcore.io.IoUtils", isInAndroidSdk = false)
class ShadowRawFd : ShadowIoUtils() {
    companion object {
        @Implementation @JvmStatic
        fun acquireRawFd(fd: FileDescriptor): Int = fdField.getInt(fd).also { fdField.setInt(fd, -1) }
    }
}

/*
 * Bridges Flutter method and event channels to two VPN paths: a WireGuard tunnel driven through
 * one shared GoBackend, and an SSL tunnel run by VpnTunnelService, which is started and stopped
 * with intents. A connect request first passes through VpnService.prepare; if the user must
 * consent, the request and its result are parked until onActivityResult. WireGuard settings are
 * kept in companion fields so that applyNetworkConfig and applyDefaultRoute can rebuild a Config
 * and reapply it to the same tunnel. Status reaches Dart through statusSink, fed by the tunnel's
 * state callback and by VpnTunnelService.statusCallback; configureFlutterEngine and onListen bind
 * these callbacks, and onDestroy releases them. Blocking backend work runs on plain threads, which
 * post replies back with runOnUiThread.
 */
package com.example.vpn_client

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress

class MainActivity : FlutterActivity() {

    /**
     * Companion state outlives any single activity, so a tunnel started by one activity instance
     * is seen and controlled by the next.
     */
    companion object {
        private const val METHOD_CHANNEL = "com.vpnclient/vpn"
        private const val EVENT_CHANNEL = "com.vpnclient/vpn_status"
        private const val VPN_REQUEST_CODE = 24

        private var _goBackend: GoBackend? = null

        /**
         * Creates the backend once on the application context and returns that same instance on
         * every later call, whatever context is passed.
         */
        fun getGoBackend(context: Context): GoBackend {
            if (_goBackend == null) {
                _goBackend = GoBackend(context.applicationContext)
            }
            return _goBackend!!
        }

        /**
         * Set by the connect thread as soon as it creates the tunnel, and cleared again if that
         * connect fails or on disconnect.
         */
        var wgTunnel: WgTunnel? = null
        /**
         * Takes the values "disconnected", "connecting", "connected" and "error".
         */
        var wgStatus: String = "disconnected"
        /**
         * These last-used WireGuard settings are written only after connectWireGuard's validation
         * passes, read to rebuild the config, and reset to these defaults by handleDisconnect.
         */
        var lastWgServer: String = ""
        var lastWgPort: Int = 51820
        var lastWgServerPublicKey: String = ""
        var lastWgClientPrivateKey: String = ""
        var lastWgClientIpAddress: String = "10.0.0.2"
        var lastWgDnsServers: List<String> = emptyList()
    }

    /**
     * Holds a connect request while the VPN consent dialog is open; onActivityResult consumes it
     * and clears it together with pendingResult.
     */
    private var pendingConnect: Map<String, Any>? = null
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Non-null only while Dart listens; every send goes through ?. so events sent without a
     * listener are dropped.
     */
    private var statusSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The previous activity released the tunnel's callback in onDestroy, so it is bound
        // here to this instance.
        wgTunnel?.setOnStateChanged { state ->
            val newStatus = if (state == Tunnel.State.UP) "connected" else "disconnected"
            wgStatus = newStatus
            runOnUiThread {
                statusSink?.success(newStatus)
            }
        }

        // Asks the backend for the real state, because the tunnel may have gone up or down while
        // no activity was attached; any exception counts as disconnected.
        wgTunnel?.let {
            try {
                val wgState = getGoBackend(applicationContext).getState(it)
                wgStatus = if (wgState == Tunnel.State.UP) "connected" else "disconnected"
            } catch (e: Exception) {
                wgStatus = "disconnected"
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "connect" -> {
                        @Suppress("UNCHECKED_CAST")
                        val params = call.arguments as? Map<String, Any> ?: emptyMap()
                        handleConnect(params, result)
                    }
                    "disconnect" -> {
                        handleDisconnect(result)
                    }
                    "getStatus" -> {
                        // The SSL status wins whenever it is anything but "disconnected";
                        // otherwise the WireGuard status is reported.
                        val sslStatus = VpnTunnelService.currentStatus
                        result.success(if (sslStatus != "disconnected") sslStatus else wgStatus)
                    }
                    "getLastError" -> {
                        result.success(VpnTunnelService.lastError)
                    }
                    "applyNetworkConfig" -> {
                        @Suppress("UNCHECKED_CAST")
                        val params = call.arguments as? Map<String, Any> ?: emptyMap()
                        handleApplyNetworkConfig(params, result)
                    }
                    "getTunnelStats" -> {
                        handleGetTunnelStats(result)
                    }
                    "generateKeyPair" -> {
                        handleGenerateKeyPair(result)
                    }
                    "pingGateway" -> {
                        val params = call.arguments as? Map<*, *>
                        // A missing or non-string gatewayIp becomes "", which handlePingGateway
                        // answers with false.
                        val ip = params?.get("gatewayIp") as? String ?: ""
                        handlePingGateway(ip, result)
                    }
                    "isElevated" -> {
                        // Always answers true without checking anything.
                        result.success(true)
                    }
                    "applyDefaultRoute" -> {
                        val wg = wgTunnel
                        if (wg != null) {
                            // Rebuilds with no routes argument, so buildWgConfig falls back to the
                            // default route minus the server, replacing routes set by an earlier
                            // applyNetworkConfig; failures are only logged and the call still
                            // succeeds.
                            Thread {
                                try {
                                    val adjustedConfig = buildWgConfig(
                                        lastWgServer, lastWgPort, lastWgServerPublicKey,
                                        lastWgClientPrivateKey, lastWgDnsServers,
                                        lastWgClientIpAddress
                                    )
                                    getGoBackend(applicationContext).setState(wg, Tunnel.State.UP, adjustedConfig)
                                    android.util.Log.i("VPN", "WG applyDefaultRoute: excluded server IP from routes")
                                } catch (e: Exception) {
                                    android.util.Log.e("VPN", "WG applyDefaultRoute failed: ${e.message}")
                                }
                                runOnUiThread { result.success(null) }
                            }.start()
                        } else {
                            // Without a WireGuard tunnel the SSL service handles it if it is
                            // running; success is returned either way.
                            val service = VpnTunnelService.getInstance()
                            service?.applyDefaultRoute()
                            result.success(null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    statusSink = events
                    // Replaces any earlier callback, then sends the current status at once so a
                    // new listener gets a value without waiting for a change.
                    VpnTunnelService.statusCallback = { status ->
                        runOnUiThread {
                            statusSink?.success(status)
                        }
                    }
                    val currentSsl = VpnTunnelService.currentStatus
                    events?.success(if (currentSsl != "disconnected") currentSsl else wgStatus)
                }

                // Clearing both stops status delivery to a listener that has gone away.
                override fun onCancel(arguments: Any?) {
                    statusSink = null
                    VpnTunnelService.statusCallback = null
                }
            })
    }

    override fun onDestroy() {
        // The tunnel and the SSL service outlive this activity; callbacks that hold it are released
        // here and set again by the next configureFlutterEngine and onListen.
        wgTunnel?.setOnStateChanged(null)
        VpnTunnelService.statusCallback = null
        super.onDestroy()
    }

    private fun handleConnect(params: Map<String, Any>, result: MethodChannel.Result) {
        // prepare returns null when consent was already given; otherwise the returned intent shows
        // the system consent dialog.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            pendingConnect = params
            pendingResult = result
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        } else {
            doConnect(params, result)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pending request is cleared after any outcome of this request code, so a result is
        // answered at most once.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                pendingConnect?.let { params ->
                    doConnect(params, pendingResult!!)
                }
            } else {
                pendingResult?.error("VPN_PERMISSION_DENIED", "用户拒绝 VPN 权限", null)
            }
            pendingConnect = null
            pendingResult = null
        }
    }

    private fun doConnect(params: Map<String, Any>, result: MethodChannel.Result) {
        // A missing protocol is treated as WireGuard; any other value goes to the SSL path.
        val protocol = params["protocol"] as? String ?: "wireguard"

        if (protocol == "wireguard") {
            connectWireGuard(params, result)
        } else {
            connectSsl(params, result)
        }
    }

    private fun connectWireGuard(params: Map<String, Any>, result: MethodChannel.Result) {
        val server = params["server"] as? String ?: ""
        val port = (params["port"] as? Number)?.toInt() ?: 51820
        val serverPublicKey = params["serverPublicKey"] as? String ?: ""
        val clientPrivateKey = params["clientPrivateKey"] as? String ?: ""
        val clientIpAddress = params["clientIpAddress"] as? String ?: "10.0.0.2"
        // Entries that are not strings are dropped silently.
        val dnsServers = (params["dnsServers"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

        // Only the first eight characters of the public key are logged, and the private key is
        // left out of the log.
        android.util.Log.i("VPN", "WG connect: server=$server port=$port pubKey=${serverPublicKey.take(8)}... clientIp=$clientIpAddress dns=$dnsServers")

        // Port and client address have defaults, so only these three values are required.
        if (server.isEmpty() || serverPublicKey.isEmpty() || clientPrivateKey.isEmpty()) {
            result.error("INVALID_PARAMS", "WireGuard 需要 server, serverPublicKey, clientPrivateKey", null)
            return
        }

        // Saved before the connect thread runs, and kept even if that thread fails, until
        // handleDisconnect resets them.
        lastWgServer = server
        lastWgPort = port
        lastWgServerPublicKey = serverPublicKey
        lastWgClientPrivateKey = clientPrivateKey
        lastWgClientIpAddress = clientIpAddress
        lastWgDnsServers = dnsServers

        wgStatus = "connecting"
        runOnUiThread { statusSink?.success("connecting") }

        // Runs off the main thread because buildWgConfig may resolve the server name and setState
        // blocks while the tunnel comes up.
        Thread {
            try {
                val wgConfig = buildWgConfig(server, port, serverPublicKey, clientPrivateKey, dnsServers, clientIpAddress)

                // The state callback is attached and wgTunnel assigned before setState, so the
                // transition to UP that setState causes is reported and the tunnel is already
                // visible to other calls.
                val tunnel = WgTunnel("wg0")
                tunnel.setOnStateChanged { state ->
                    val newStatus = if (state == Tunnel.State.UP) "connected" else "disconnected"
                    wgStatus = newStatus
                    runOnUiThread { statusSink?.success(newStatus) }
                }
                wgTunnel = tunnel

                getGoBackend(applicationContext).setState(tunnel, Tunnel.State.UP, wgConfig)
                runOnUiThread { result.success(null) }
            } catch (e: Exception) {
                wgTunnel = null
                wgStatus = "error"
                runOnUiThread {
                    statusSink?.success("error")
                    result.error("WG_CONNECT_FAILED", e.message ?: "WireGuard 连接失败", null)
                }
            }
        }.start()
    }

    // Splits 0.0.0.0/0 into CIDR blocks covering every IPv4 address except excludeIp.
    private fun excludeIpFromDefaultRoute(excludeIp: String): List<String> {
        // getByName may perform a DNS lookup for a hostname, so this must run off the main thread.
        // All callers of buildWgConfig already do.
        val excludeBytes = try {
            InetAddress.getByName(excludeIp).address
        } catch (e: Exception) {
            return listOf("0.0.0.0/1", "128.0.0.0/1")
        }
        // An IPv6 address (16 bytes) or a failed lookup yields the two /1 halves, which together
        // cover all of IPv4 with nothing excluded.
        if (excludeBytes.size != 4) return listOf("0.0.0.0/1", "128.0.0.0/1")
        // Masking with 0xFF undoes the sign extension of each Byte before the octets are packed
        // into one Int.
        val exInt = ((excludeBytes[0].toInt() and 0xFF) shl 24) or
                    ((excludeBytes[1].toInt() and 0xFF) shl 16) or
                    ((excludeBytes[2].toInt() and 0xFF) shl 8) or
                    (excludeBytes[3].toInt() and 0xFF)
        val result = mutableListOf<String>()
        var currentBase = 0
        for (bit in 31 downTo 0) {
            // For bit 31, 1L shl 31 converted to Int is Int.MIN_VALUE, which is the top-bit mask.
            val mask = (1L shl bit).toInt()
            // When the excluded address has this bit set, the half whose bit is 0 does not contain
            // it and is emitted, and the walk follows the 1 side; otherwise the half whose bit is
            // 1 is emitted and the walk stays on the 0 side.
            if (exInt and mask != 0) {
                result.add("${ipStr(currentBase)}/${32 - bit}")
                currentBase = currentBase or mask
            } else {
                result.add("${ipStr(currentBase or mask)}/${32 - bit}")
            }
        }
        android.util.Log.i("VPN", "CIDR exclude $excludeIp from 0.0.0.0/0 => ${result.size} routes")
        return result
    }

    private fun ipStr(ip: Int): String {
        // ushr keeps the sign bit from spilling into the high octet, so 0x80000000 prints as
        // 128.0.0.0.
        val a = (ip ushr 24) and 0xFF
        val b = (ip ushr 16) and 0xFF
        val c = (ip ushr 8) and 0xFF
        val d = ip and 0xFF
        return "$a.$b.$c.$d"
    }

    private fun buildWgConfig(
        server: String,
        port: Int,
        serverPublicKey: String,
        clientPrivateKey: String,
        dnsServers: List<String>,
        clientIpAddress: String = "10.0.0.2",
        routes: List<String> = emptyList()
    ): Config {
        val wgClientAddr = when {
            clientIpAddress.contains("/") -> clientIpAddress
            else -> "$clientIpAddress/32"
        }

        val interfaceBuilder = Interface.Builder()
            .parsePrivateKey(clientPrivateKey)
            .parseAddresses(wgClientAddr)

        // An entry that fails to parse is logged and skipped rather than failing the whole config.
        dnsServers.forEach {
            try { interfaceBuilder.parseDnsServers(it) } catch (e: Exception) {
                android.util.Log.w("VPN", "DNS 解析失败: $it — ${e.message}")
            }
        }

        // Both fallback resolvers are added after the caller's servers unless that exact string is
        // already listed.
        val defaultDnsValues = listOf("8.8.8.8", "223.5.5.5")
        defaultDnsValues.forEach { dns ->
            if (!dnsServers.contains(dns)) {
                try { interfaceBuilder.parseDnsServers(dns) } catch (_: Exception) {}
            }
        }

        val peerBuilder = Peer.Builder()
            .parsePublicKey(serverPublicKey)
            .parseEndpoint("$server:$port")

        // Each DNS server gets its own /32 allowed IP, so DNS traffic enters the tunnel even when
        // the caller's routes do not cover it.
        dnsServers.forEach {
            try { peerBuilder.parseAllowedIPs("$it/32") } catch (_: Exception) {}
        }

        // Non-empty routes are used as given; otherwise every IPv4 address except the server is
        // allowed, so packets to the endpoint itself are not routed into the tunnel.
        val allowedRoutes = if (routes.isNotEmpty()) routes else excludeIpFromDefaultRoute(server)
        allowedRoutes.forEach { route ->
            try { peerBuilder.parseAllowedIPs(route) } catch (e: Exception) {
                android.util.Log.w("VPN", "AllowedIP 解析失败: $route — ${e.message}")
            }
        }

        // Sends a keepalive every 25 seconds.
        peerBuilder.parsePersistentKeepalive("25")

        return Config.Builder()
            .setInterface(interfaceBuilder.build())
            .addPeer(peerBuilder.build())
            .build()
    }

    private fun connectSsl(params: Map<String, Any>, result: MethodChannel.Result) {
        // Runs on the platform thread, so "connecting" is sent directly; a callback is installed
        // only if none exists, so a listener's callback is not replaced.
        statusSink?.success("connecting")
        if (VpnTunnelService.statusCallback == null) {
            VpnTunnelService.statusCallback = { status ->
                runOnUiThread { statusSink?.success(status) }
            }
        }

        // Missing values default to port 443, empty strings and lists, and split routing on.
        val intent = Intent(this, VpnTunnelService::class.java).apply {
            action = "com.example.vpn_client.CONNECT"
            putExtra("server", params["server"] as? String ?: "")
            putExtra("port", (params["port"] as? Number)?.toInt() ?: 443)
            putExtra("sessionCookie", params["sessionCookie"] as? String ?: "")
            putStringArrayListExtra("dnsServers", ArrayList((params["dnsServers"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()))
            putStringArrayListExtra("routes", ArrayList((params["routes"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()))
            putExtra("splitRouting", params["splitRouting"] as? Boolean ?: true)
        }
        startForegroundService(intent)
        // Success means only that the service was started; the connection outcome arrives later
        // through status events and getLastError.
        result.success(null)
    }

    private fun handleDisconnect(result: MethodChannel.Result) {
        // Tears down both paths: the WireGuard tunnel is brought down and saved settings reset,
        // then a DISCONNECT intent goes to the SSL service whichever path was active; even when an
        // exception occurs, Dart is told "disconnected" and the call succeeds.
        Thread {
            try {
                wgTunnel?.let {
                    try {
                        getGoBackend(applicationContext).setState(it, Tunnel.State.DOWN, null)
                    } catch (e: Exception) {
                        android.util.Log.w("VPN", "WireGuard 断开失败: ${e.message}")
                    }
                    wgTunnel = null
                }
                wgStatus = "disconnected"
                lastWgServer = ""
                lastWgPort = 51820
                lastWgServerPublicKey = ""
                lastWgClientPrivateKey = ""
                lastWgClientIpAddress = "10.0.0.2"
                lastWgDnsServers = emptyList()

                val intent = Intent(this, VpnTunnelService::class.java).apply {
                    action = "com.example.vpn_client.DISCONNECT"
                }
                startService(intent)

                runOnUiThread {
                    statusSink?.success("disconnected")
                    result.success(null)
                }
            } catch (e: Exception) {
                android.util.Log.w("VPN", "断开连接异常: ${e.message}")
                wgStatus = "disconnected"
                runOnUiThread {
                    statusSink?.success("disconnected")
                    result.success(null)
                }
            }
        }.start()
    }

    private fun handleApplyNetworkConfig(params: Map<String, Any>, result: MethodChannel.Result) {
        val dnsServers = (params["dnsServers"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val routes = (params["routes"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        // The MTU is used only on the SSL path, with 1380 as the default.
        val mtu = (params["mtu"] as? Number)?.toInt() ?: 1380

        val effectiveWgTunnel = wgTunnel
        if (effectiveWgTunnel != null) {
            // An empty DNS list keeps the previous servers, while an empty routes list makes
            // buildWgConfig use the default route minus the server; failures are only logged.
            val effectiveDns = if (dnsServers.isEmpty()) lastWgDnsServers else dnsServers
            lastWgDnsServers = effectiveDns
            Thread {
                try {
                    val updatedConfig = buildWgConfig(
                        lastWgServer, lastWgPort, lastWgServerPublicKey,
                        lastWgClientPrivateKey, effectiveDns, lastWgClientIpAddress,
                        routes
                    )
                    getGoBackend(applicationContext).setState(effectiveWgTunnel, Tunnel.State.UP, updatedConfig)
                    android.util.Log.i("VPN", "WG applyNetworkConfig: dns=$effectiveDns allowedIps=$routes")
                } catch (e: Exception) {
                    android.util.Log.e("VPN", "WG applyNetworkConfig failed: ${e.message}")
                }
                runOnUiThread { result.success(null) }
            }.start()
        } else {
            val service = VpnTunnelService.getInstance()
            service?.applyNetworkConfig(dnsServers, routes, mtu)
            result.success(null)
        }
    }

    private fun handleGetTunnelStats(result: MethodChannel.Result) {
        try {
            val wg = wgTunnel
            // Counters are read only when the backend reports the tunnel UP; any exception falls
            // through to the SSL service's stats.
            if (wg != null && getGoBackend(applicationContext).getState(wg) == Tunnel.State.UP) {
                val stats = getGoBackend(applicationContext).getStatistics(wg)
                val statsMap = mapOf(
                    "rxBytes" to (stats?.totalRx() ?: 0L),
                    "txBytes" to (stats?.totalTx() ?: 0L),
                    "status" to wgStatus
                )
                result.success(statsMap)
                return
            }
        } catch (_: Exception) {}

        val service = VpnTunnelService.getInstance()
        // With no service running, zero counters are returned with the WireGuard status.
        val stats = service?.getTunnelStats() ?: mapOf("txBytes" to 0L, "rxBytes" to 0L, "status" to wgStatus)
        result.success(stats)
    }

    private fun handleGenerateKeyPair(result: MethodChannel.Result) {
        try {
            // Generates a fresh key pair and returns both keys base64-encoded.
            val keyPair = com.wireguard.crypto.KeyPair()
            val privateKey = keyPair.privateKey.toBase64()
            val publicKey = keyPair.publicKey.toBase64()
            result.success(mapOf(
                "privateKey" to privateKey,
                "publicKey" to publicKey
            ))
        } catch (e: Exception) {
            result.error("KEYGEN_FAILED", e.message, null)
        }
    }

    private fun handlePingGateway(ip: String, result: MethodChannel.Result) {
        val sanitizedIp = ip.replace(Regex("[^0-9.]"), "")
        if (sanitizedIp.isEmpty()) {
            result.success(false)
            return
        }
        Thread {
            var reachable = false
            try {
                val address = InetAddress.getByName(sanitizedIp)
                // Waits up to 3000 ms; any exception leaves the answer false.
                reachable = address.isReachable(3000)
            } catch (_: Exception) {}
            runOnUiThread { result.success(reachable) }
        }.start()
    }
}

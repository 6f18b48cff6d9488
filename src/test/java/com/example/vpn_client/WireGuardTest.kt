package com.example.vpn_client

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

private const val CONNECT = """connect {"server":"127.0.0.1","port":51820,"clientIpAddress":"10.0.0.2","dnsServers":["1.1.1.1"],""" +
    """"serverPublicKey":"RSK3AG5jEkwHLd7PGs6l6/wixuY5s2moKuRsEEoUCAE=","clientPrivateKey":"sIKj4qVJUxu4m2fjy6kxKg7AOSIgiQXiefFW99uaxFM="}"""

class WireGuardTest : PhoneTest() {
    private fun interfaces() = phone.lines.filter { it.startsWith("interface: ") }

    private fun ip(text: String) = text.split(".").fold(0L) { sum, octet -> sum * 256 + octet.toInt() }

    // The routes of an interface line but the DNS server's own: all IPv4 but the server, exactly.
    private fun assertAllButServer(line: String, dns: String) {
        val blocks = Regex("""([\d.]+)/(\d+)""").findAll(line.substringAfter("routes="))
            .map { ip(it.groupValues[1]) to (1L shl (32 - it.groupValues[2].toInt())) }
            .filter { it != ip(dns) to 1L }.toList()
        fun inside(address: Long, block: Pair<Long, Long>) = address >= block.first && address < block.first + block.second
        assertEquals(32, blocks.size)
        assertEquals((1L shl 32) - 1, blocks.sumOf { it.second })
        assertTrue(blocks.none { inside(ip("127.0.0.1"), it) })
        assertTrue(blocks.all { a -> blocks.none { b -> a !== b && inside(a.first, b) } })
    }

    @Test
    fun connectAsksConsentThenBringsTheTunnelUp() {
        val lines = run(CONNECT, "allow", "getStatus")
        // In this path the connected event is printed before connect answers.
        assertEquals(listOf("event: disconnected", "consent asked", "event: connecting", "event: connected",
            "connect -> null", "getStatus -> connected"), lines.filter { !it.startsWith("interface") })
        assertTrue(interfaces().single().contains("addresses=[10.0.0.2/32] dns=[1.1.1.1, 8.8.8.8, 223.5.5.5]"))
        assertAllButServer(interfaces().single(), "1.1.1.1")
    }

    @Test
    fun connectRefusesMissingKeyAndDeniedConsent() {
        // deny answers the pending call with the permission error; the renamed key makes the
        // parameters invalid. Neither attempt builds an interface.
        assertTrue(run(CONNECT, "deny").contains("connect -> error VPN_PERMISSION_DENIED: 用户拒绝 VPN 权限"))
        assertTrue(run(CONNECT.replace("clientPrivateKey", "x"), "allow").contains(
            "connect -> error INVALID_PARAMS: WireGuard 需要 server, serverPublicKey, clientPrivateKey"))
        assertTrue(interfaces().isEmpty())
    }

    @Test
    fun statsCountTheTunnelsTraffic() {
        assertTrue(run("getTunnelStats").contains("getTunnelStats -> {txBytes=0, rxBytes=0, status=disconnected}"))
        val lines = run(CONNECT, "allow", "send hello", "getTunnelStats")
        assertTrue(lines.contains("tun: hello"))
        // One echoed 5-byte packet counts 5 each way. The expected string fixes the map's key
        // order.
        assertTrue(lines.contains("getTunnelStats -> {rxBytes=5, txBytes=5, status=connected}"))
    }

    @Test
    fun networkConfigRebuildsTheInterface() {
        run(CONNECT, "allow", """applyNetworkConfig {"routes":["10.1.0.0/16"],"dnsServers":[]}""")
        assertTrue(interfaces().last().endsWith("dns=[1.1.1.1, 8.8.8.8, 223.5.5.5] routes=[1.1.1.1/32, 10.1.0.0/16] mtu=1280"))
        run("""applyNetworkConfig {"routes":["10.2.0.0/16"],"dnsServers":["9.9.9.9"]}""")
        assertTrue(interfaces().last().contains("dns=[9.9.9.9, 8.8.8.8, 223.5.5.5] routes=[9.9.9.9/32, 10.2.0.0/16]"))
        assertTrue(run("applyDefaultRoute", "send hello").contains("tun: hello"))
        // Four interfaces: one from connect, two from the config changes and one from the default
        // route.
        assertEquals(4, interfaces().size)
        assertAllButServer(interfaces().last(), "9.9.9.9")
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        val lines = run(CONNECT, "allow", "disconnect", "getStatus", "getTunnelStats", "send hello")
        assertTrue(lines.containsAll(listOf("disconnect -> null", "getStatus -> disconnected",
            "getTunnelStats -> {txBytes=0, rxBytes=0, status=disconnected}", "tun: nothing came back")))
        // The disconnected event is printed just before the call's answer.
        assertEquals("event: disconnected", lines[lines.indexOf("disconnect -> null") - 1])
    }

    @Test
    fun smallCallsAnswer() {
        val lines = run("generateKeyPair", """pingGateway {"gatewayIp":"127.0.0.1"}""", """pingGateway {"gatewayIp":""}""",
            """pingGateway {"gatewayIp":"gateway"}""", "isElevated", "reboot")
        // lines[0] is the listener's first event and lines[1] the key pair; the public key must
        // derive from the private one.
        val (private, public) = Regex("privateKey=(\\S+), publicKey=(\\S+)}").find(lines[1])!!.destructured
        assertEquals(public, KeyPair(Key.fromBase64(private)).publicKey.toBase64())
        assertEquals(listOf("pingGateway -> true", "pingGateway -> false", "pingGateway -> false", "isElevated -> true",
            "reboot -> not implemented"), lines.drop(2))
    }

    // applyDefaultRoute takes the tunnel down and up again; only the tunnel's callback reports that.
    @Test
    fun statusEventsFollowTheListener() {
        run(CONNECT, "allow", "cancel")
        var start = phone.lines.size
        run("applyDefaultRoute")
        assertEquals(listOf("applyDefaultRoute -> null"), phone.lines.drop(start).filter { !it.startsWith("interface") })
        start = phone.lines.size
        // After cancel no event reaches the sink. recreate registers a new listener, and the list
        // then expects connected, followed by the disconnected-then-connected pair from
        // applyDefaultRoute.
        run("recreate", "applyDefaultRoute")
        assertEquals(listOf("event: connected", "event: disconnected", "event: connected", "applyDefaultRoute -> null"),
            phone.lines.drop(start).filter { !it.startsWith("interface") })
    }
}

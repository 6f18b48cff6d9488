/*
 * Drives the SSL tunnel end to end through Phone, against one local Gateway stub shared by every
 * test in the class. The gateway accepts only the cookie "s3cret" and echoes each frame. Each test
 * connects with a JSON command, grants consent with allow, then checks the printed lines.
 */
package com.example.vpn_client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Gateway

class SslTunnelTest : PhoneTest() {
    companion object {
        private val gateway = Gateway(0, "s3cret").apply { start() }
    }

    private fun connect(port: Int = gateway.port, cookie: String = "s3cret", splitRouting: Boolean = true) {
        phone.handle("""connect {"protocol":"ssl","server":"127.0.0.1","port":$port,"sessionCookie":"$cookie",""" +
            """"dnsServers":["10.8.0.1"],"routes":["10.8.0.0/24"],"splitRouting":$splitRouting}""")
        phone.handle("allow")
    }

    private fun waitFor(line: String) = assertTrue(line, phone.until { line in phone.lines })

    @Test
    fun connectReportsConnectedWithTheGatewaysAddress() {
        connect()
        waitFor("event: connected")
        assertEquals(listOf("event: disconnected", "consent asked", "event: connecting", "connect -> null", "event: connecting"),
            phone.lines.take(5))
        // The gateway hands out 10.8.0.n/24, one address per open connection, so only the last
        // octet varies.
        assertTrue(phone.lines[5], Regex("""interface: addresses=\[10\.8\.0\.\d+/24] dns=\[10\.8\.0\.1] routes=\[10\.8\.0\.0/24] mtu=1380""")
            .matches(phone.lines[5]))
        assertTrue(run("getStatus", "getLastError").containsAll(listOf("getStatus -> connected", "getLastError -> null")))
    }

    @Test
    fun withoutSplitRoutingTheDefaultRouteIsTaken() {
        connect(splitRouting = false)
        waitFor("event: connected")
        assertTrue(phone.lines.any { it.endsWith("dns=[10.8.0.1] routes=[0.0.0.0/0] mtu=1380") })
    }

    @Test
    fun failuresReportErrorWithTheirReason() {
        connect(cookie = "wrong")
        waitFor("event: error")
        assertTrue(run("getLastError").contains("getLastError -> gateway refused: HTTP/1.1 401 Unauthorized"))
        // Opening a server socket and closing it at once leaves a port with nothing listening, so
        // this connect fails with "Connection refused" as lastError.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        connect(port = closed)
        phone.until { phone.lines.count { it == "event: error" } == 2 }
        assertTrue(run("getLastError", "getStatus").containsAll(listOf("getLastError -> Connection refused", "getStatus -> error")))
    }

    @Test
    fun packetsGoThroughTheGatewayAndAreCounted() {
        connect()
        waitFor("event: connected")
        assertTrue(run("send hello", "send world!", "getTunnelStats").containsAll(listOf(
            "tun: hello", "tun: world!", "getTunnelStats -> {txBytes=11, rxBytes=11, status=connected}")))
    }

    @Test
    fun networkConfigRebuildsTheInterface() {
        connect()
        waitFor("event: connected")
        run("""applyNetworkConfig {"routes":["10.9.0.0/16"],"dnsServers":["9.9.9.9"],"mtu":1300}""", "send one")
        assertTrue(phone.lines.any { it.endsWith("dns=[9.9.9.9] routes=[10.9.0.0/16] mtu=1300") })
        run("""applyNetworkConfig {"routes":[],"dnsServers":[],"mtu":1280}""", "applyDefaultRoute", "send two")
        assertTrue(phone.lines.any { it.endsWith("dns=[9.9.9.9] routes=[0.0.0.0/0] mtu=1280") })
        assertTrue(phone.lines.containsAll(listOf("tun: one", "tun: two")))
    }

    @Test
    fun disconnectStopsTheService() {
        connect()
        waitFor("event: connected")
        run("send hello", "disconnect")
        waitFor("event: disconnected")
        assertTrue(phone.until { VpnTunnelService.getInstance() == null })
        // Once the service is gone, stats read zero and nothing answers on the former interface.
        assertTrue(run("getStatus", "getTunnelStats", "send hello").containsAll(listOf("getStatus -> disconnected",
            "getTunnelStats -> {txBytes=0, rxBytes=0, status=disconnected}", "tun: nothing came back")))
    }
}

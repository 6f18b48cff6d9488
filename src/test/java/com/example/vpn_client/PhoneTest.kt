package com.example.vpn_client

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

/** Drives MainActivity through the start's host, one command line at a time. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    protected val phone = Phone()

    // Nothing of this test's tunnels or services is left to the next.
    @After
    fun disconnect() {
        phone.handle("disconnect")
        phone.until { VpnTunnelService.getInstance() == null }
    }

    protected fun run(vararg commands: String): List<String> {
        commands.forEach(phone::handle)
        return phone.lines
    }
}

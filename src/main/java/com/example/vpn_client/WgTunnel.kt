/*
 * Adapts the WireGuard backend's Tunnel: it gives a fixed name and forwards each state change to
 * one replaceable callback, if one is set.
 */
package com.example.vpn_client

import com.wireguard.android.backend.Tunnel

class WgTunnel(private val name: String) : Tunnel {
    private var onStateChanged: ((Tunnel.State) -> Unit)? = null

    fun setOnStateChanged(callback: ((Tunnel.State) -> Unit)?) {
        onStateChanged = callback
    }

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged?.invoke(newState)
    }
}

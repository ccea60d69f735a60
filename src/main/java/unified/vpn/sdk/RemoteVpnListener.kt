/*
 * Defines a hook for the VPN service disconnecting, given the RemoteVpn and its prior state and
 * returning a Boolean; EMPTY supplies a shared default.
 */
package unified.vpn.sdk

import kotlin.jvm.JvmField

interface RemoteVpnListener {
    /**
     * Notify when vpn service disconnected.
     * @param oldState - the state before disconnect.
     */
    fun onServiceDisconnected(
        remoteVpnObject: RemoteVpn,
        oldState: VpnState
    ): Boolean

    companion object {
        @JvmField
        val EMPTY: RemoteVpnListener = object : RemoteVpnListener {
            override fun onServiceDisconnected(
                remoteVpnObject: RemoteVpn,
                oldState: VpnState
            ): Boolean {
                // Does nothing and answers false for every call.
                return false
            }
        }
    }
}

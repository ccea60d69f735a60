/*
 * Hears each state change and each error the VPN reports.
 */
package unified.vpn.sdk

interface VpnStateListener {
    fun vpnStateChanged(vpnState: VpnState)

    fun vpnError(e: VpnException)
}

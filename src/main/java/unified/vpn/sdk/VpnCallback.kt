/*
 * Single-method receiver for values pushed from the VPN service.
 */
package unified.vpn.sdk

interface VpnCallback<T> {
    fun onVpnCall(parcelable: T)
}

// Stand-in for the backend that issues VPN credentials, which can't be had here: it derives them from
// the location asked for and calls nothing.
package stubs

import unified.vpn.sdk.VpnServiceCredentials

object CredentialsBackend {
    fun issue(location: String): VpnServiceCredentials {
        val net = "10.${location.hashCode() and 0xff}.${location.length and 0xff}"
        return VpnServiceCredentials(location, "$location.vpn.invalid", "$net.2", "$net.1", System.currentTimeMillis())
    }
}

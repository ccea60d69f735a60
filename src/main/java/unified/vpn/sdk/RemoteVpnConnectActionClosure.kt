/*
 * Forwards a connected control service to the held RemoteVpn's onConnectedToService, as a function
 * object.
 */
package unified.vpn.sdk

internal class RemoteVpnConnectActionClosure(private val receiver: RemoteVpn) :
    (IVpnControlService) -> Unit {
    override fun invoke(service: IVpnControlService) {
        with(receiver) { onConnectedToService(service) }
    }
}

/*
 * Forwards a disconnected control service to the held RemoteVpn's onServiceDisconnected, as a
 * function object.
 */
package unified.vpn.sdk

internal class RemoteVpnDisconnectActionClosure(private val receiver: RemoteVpn) :
    (IVpnControlService) -> Unit {
    override fun invoke(service: IVpnControlService) {
        with(receiver) { onServiceDisconnected(service) }
    }
}

package unified.vpn.sdk

internal class RemoteVpnConnectActionClosure(private val receiver: RemoteVpn) :
    Function1<IVpnControlService, Unit> {
    override fun invoke(p1: IVpnControlService) {
        with(receiver) { onConnectedToService(p1) }
    }
}

package unified.vpn.sdk

internal class RemoteVpnDisconnectActionClosure(private val receiver: RemoteVpn) :
    Function1<IVpnControlService, Unit> {
    override fun invoke(p1: IVpnControlService) {
        with(receiver) { onServiceDisconnected(p1) }
    }
}

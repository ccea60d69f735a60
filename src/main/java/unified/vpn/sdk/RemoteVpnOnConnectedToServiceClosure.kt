/*
 * Hooks a RemoteVpn up to a newly connected control service: it registers the state, traffic and
 * callback listeners remotely, then pushes the current remote state to the local state listeners.
 */
package unified.vpn.sdk

import android.os.RemoteException
import kotlinx.coroutines.CoroutineScope

internal class RemoteVpnOnConnectedToServiceClosure(private val vpnControlService: IVpnControlService,
                                                    private val vpn: RemoteVpn) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Listeners are registered before the state is read, so a change after the read still
            // reaches them. A RemoteException at any step is logged, and the remaining steps are
            // skipped.
            vpnControlService.listenVpnState(vpn.remoteVpnStateListener)
            vpnControlService.listenTraffic(vpn.remoteTrafficListener)
            vpnControlService.listenVpnCallback(vpn.remoteVpnCallbackListener)
            val state = vpnControlService.state
            vpn.notifyStateListeners(state)
        } catch (e: RemoteException) {
            vpn.logger.error(e)
        }
    }
}

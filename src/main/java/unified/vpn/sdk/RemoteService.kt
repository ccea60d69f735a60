/*
 * Declares how callers reach the remote VPN control service: set connect and disconnect callbacks,
 * bind with start extras, and run code against the service when available, otherwise getting a
 * default.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

interface RemoteService {
    fun configure(
        onConnectAction: (IVpnControlService) -> Unit,
        onDisConnectAction: (IVpnControlService) -> Unit
    )

    suspend fun bind(context: Context, startExtras: Bundle): Result<IVpnControlService>

    fun <K : Any> getIfServiceAvailable(
        defaultValue: K,
        function: IVpnControlService.() -> K
    ): K

    fun doIfServiceAvailable(consumer: IVpnControlService.() -> Unit)

}

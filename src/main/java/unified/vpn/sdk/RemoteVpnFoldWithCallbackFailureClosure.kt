/*
 * Suspend function object that converts the held throwable with VpnException.cast and passes it to
 * the Callback's failure; the scope is unused.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope

internal class RemoteVpnFoldWithCallbackFailureClosure<T>(private val callback: Callback<T>, private val throwable: Throwable) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.failure(VpnException.cast(throwable))
    }
}

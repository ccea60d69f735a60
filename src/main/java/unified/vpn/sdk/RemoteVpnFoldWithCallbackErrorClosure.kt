/*
 * Suspend function object that converts the held throwable with VpnException.cast and passes it to
 * a CompletableCallback's error; the scope is ignored.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope

internal class RemoteVpnFoldWithCallbackErrorClosure(private val callback: CompletableCallback, private val throwable: Throwable) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.error(VpnException.cast(throwable))
    }
}

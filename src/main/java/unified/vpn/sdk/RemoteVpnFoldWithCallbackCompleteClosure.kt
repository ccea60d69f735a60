/*
 * Suspend function object that completes the held CompletableCallback and ignores the coroutine
 * scope it receives.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope

internal class RemoteVpnFoldWithCallbackCompleteClosure(private val callback: CompletableCallback) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.complete()
    }
}

/*
 * Suspend function object that hands the held value to the Callback's success and ignores the
 * scope argument.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope

internal class RemoteVpnFoldWithCallbackSuccessClosure<T>(private val callback: Callback<T>, private val value: T) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.success(value)
    }
}

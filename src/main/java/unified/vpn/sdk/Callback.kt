/*
 * Async result: success with the value, or failure with a VpnException.
 */
package unified.vpn.sdk

interface Callback<T> {
    fun success(value: T)

    fun failure(e: VpnException)
}

/*
 * Outcome of a call without a value: complete, or error.
 */
package unified.vpn.sdk

interface CompletableCallback {
    fun complete()

    fun error(e: VpnException)
}

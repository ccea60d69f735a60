/*
 * SDK error base; cast keeps VpnExceptions and wraps other errors as the cause.
 */
package unified.vpn.sdk

open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        @JvmStatic
        fun cast(e: Throwable): VpnException = e as? VpnException ?: VpnException(e.toString(), e)
    }
}

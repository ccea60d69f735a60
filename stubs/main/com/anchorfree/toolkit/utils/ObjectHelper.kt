// Stand-in for the maker's toolkit library, which no registry serves: only the member RemoteVpn calls.
package com.anchorfree.toolkit.utils

object ObjectHelper {
    @JvmStatic
    fun <T> requireNonNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}

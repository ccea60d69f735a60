/*
 * Two overloads, by ParcelFileDescriptor or raw fd, reporting whether a socket was bypassed.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor

interface VpnRouter {
    fun bypassSocket(pfd: ParcelFileDescriptor): Boolean

    fun bypassSocket(socket: Int): Boolean
}

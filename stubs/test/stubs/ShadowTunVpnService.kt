// Stand-in for the part of Android's tun device that keeps a socket out of the tunnel, which Robolectric
// lacks (its VpnService.protect(int) returns false): it records each descriptor protected.
package stubs

import android.net.VpnService
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    /**
     * Always returns true, while Android's protect() can fail.
     */
    @Implementation
    protected fun protect(socket: Int): Boolean = protected.add(socket)

    companion object {
        val protected = CopyOnWriteArrayList<Int>()
    }
}

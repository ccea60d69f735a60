// Stand-in for Android's tun device, which Robolectric lacks (there VpnService.Builder.establish()
// returns null): establish() gives the service one end of a pipe (a FIFO) and keeps the other end,
// into which a test writes packets as apps would.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Ignores the builder's addresses and routes, unlike Android's establish().
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val fifo = File.createTempFile("tun", null).apply { delete() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0)
        val tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
        apps = FileOutputStream(fifo)
        fifo.delete()
        return tun
    }

    companion object {
        /** The apps' end of the newest tunnel. */
        @Volatile
        lateinit var apps: OutputStream
    }
}

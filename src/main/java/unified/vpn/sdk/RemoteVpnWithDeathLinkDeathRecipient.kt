/*
 * Fails a pending wait when the remote process dies: binderDied resumes the held continuation with
 * ServiceBindFailedException.
 */
package unified.vpn.sdk

import android.os.IBinder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class RemoteVpnWithDeathLinkDeathRecipient(private val cont: CancellableContinuation<*>) :
    IBinder.DeathRecipient {
    override fun binderDied() {
        cont.resumeWithException(ServiceBindFailedException())
    }
}

/*
 * When VpnService.prepare returns no intent, it answers OK at once. Otherwise it launches the
 * consent screen and maps the result: OK becomes completion, and anything else becomes a refusal
 * error. The activity finishes either way.
 */
package unified.vpn.sdk

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

/** Asks the user for the VPN permission and reports the answer to the callback that the service passed in. */
class VpnPermissionActivity : Activity() {
    /**
     * Read on first use, when the answer is reported; it expects the extras the service put in.
     */
    private val callback by lazy {
        IRemoteCompletableCallback.Stub.asInterface(intent.extras!!.getBinder(CALLBACK))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = VpnService.prepare(this)
        if (request == null) {
            onActivityResult(REQUEST, RESULT_OK, null)
        } else {
            startActivityForResult(request, REQUEST)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            callback.onComplete()
        } else {
            callback.onError(ExceptionContainer(VpnException("VPN permission refused")))
        }
        finish()
    }

    internal companion object {
        const val CALLBACK = "callback"
        const val REQUEST = 1
    }
}

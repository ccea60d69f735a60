package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import stubs.CredentialsBackend

/** Fetches credentials from the backend; those fetched ahead for a location serve the next start there. */
class CredentialsSourceAdapter(context: Context) {

    /**
     * The bundle is not used. A second preload for a location replaces the first.
     */
    fun preloadCredentials(virtualLocation: String, bundle: Bundle) {
        preloaded[virtualLocation] = CredentialsBackend.issue(virtualLocation)
    }

    /**
     * remove makes a preloaded set serve one load only; later loads fetch fresh credentials.
     */
    fun load(virtualLocation: String): VpnServiceCredentials =
        preloaded.remove(virtualLocation) ?: CredentialsBackend.issue(virtualLocation)

    private companion object {
        // One process holds the app's RemoteVpn and the service.
        val preloaded = ConcurrentHashMap<String, VpnServiceCredentials>()
    }
}

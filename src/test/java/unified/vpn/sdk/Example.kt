/*
 * Runs one full session in Robolectric. It hosts the service, listens to state and traffic,
 * preloads "de" credentials and starts there. It then writes 1500 bytes of packets and waits until
 * the traffic listener has seen them, runs transport operation 1 both ways, and stops. Results are
 * printed, not asserted.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowTunBuilder

/** The host's part done, RemoteVpn used as an app uses it. Run by: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class Example {
    @Test
    fun main() {
        val app = RuntimeEnvironment.getApplication()
        hostService(app)
        // UI mode delivers callbacks on the main looper, which the waits in Host keep idling.
        val vpn = RemoteVpn.Builder(app).runCallbacksOn(RemoteVpn.Builder.CallbackMode.UI).build()
        vpn.addVpnListener(object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) = println("state: $vpnState")

            override fun vpnError(e: VpnException) = println("error: $e")
        })
        var sent = 0L
        vpn.addTrafficListener(object : TrafficListener {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                sent = bytesTx
                println("traffic: $bytesTx bytes sent, $bytesRx received")
            }
        })
        vpn.preloadCredentials("de", Bundle())
        println("start: " + (done { vpn.startVpn("de", "example", extra = Bundle(), callback = it) } ?: "done"))
        println("credentials: " + result(vpn::getLastCredentials).getOrThrow())
        // 1200 + 300 bytes, so the wait below ends when bytesTx reaches 1500.
        ShadowTunBuilder.apps.write(packet("192.0.2.1", 1200) + packet("192.0.2.2", 300))
        idleUntil { sent == 1500L }
        println("traffic stats: " + result(vpn::getTrafficStats).getOrThrow())
        done { vpn.transportVoidOperation(1, Bundle().apply { putString("protocol", "udp") }, it) }
        println("operation 1: " + result<Bundle> { vpn.transportBundleOperation(1, Bundle(), it) }.getOrThrow())
        println("stop: " + (done { vpn.stopVPN("example", it) } ?: "done"))
        // Drains callbacks still queued on the main looper, such as the last state changes.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

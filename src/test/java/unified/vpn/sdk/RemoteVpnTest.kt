/*
 * Tests RemoteVpn end to end against an AFVpnService built in Robolectric and handed to
 * bindService by hostService, with ShadowTunBuilder and ShadowTunVpnService installed. Each test
 * gets setUp's fresh service and a BINDER-mode RemoteVpn whose state listener records every state
 * and error. done, result and await make the calls synchronous by idling the main looper until the
 * callback fires. restore sets what the disconnect listener answers.
 */
package unified.vpn.sdk

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.Process
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTunBuilder
import stubs.ShadowTunVpnService
import unified.vpn.sdk.VpnState.CONNECTED
import unified.vpn.sdk.VpnState.CONNECTING_CREDENTIALS
import unified.vpn.sdk.VpnState.CONNECTING_PERMISSIONS
import unified.vpn.sdk.VpnState.CONNECTING_VPN
import unified.vpn.sdk.VpnState.DISCONNECTING
import unified.vpn.sdk.VpnState.IDLE
import unified.vpn.sdk.VpnState.PAUSED

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
class RemoteVpnTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write lists, since listeners append from binder threads while the test thread reads.
     */
    private val states = CopyOnWriteArrayList<VpnState>()
    private val errors = CopyOnWriteArrayList<VpnException>()
    private val stateListener = object : VpnStateListener {
        override fun vpnStateChanged(vpnState: VpnState) {
            states.add(vpnState)
        }

        override fun vpnError(e: VpnException) {
            errors.add(e)
        }
    }
    /**
     * true makes a lost service pause and false makes it disconnect, as
     * serviceLossPausesOrDisconnects checks.
     */
    private var restore = false
    private lateinit var vpn: RemoteVpn

    @Before
    fun setUp() {
        hostService(app)
        vpn = build(RemoteVpn.Builder.CallbackMode.BINDER)
        vpn.addVpnListener(stateListener)
        idleUntil { states.isNotEmpty() } // listening to the service
    }

    private fun build(mode: RemoteVpn.Builder.CallbackMode) = RemoteVpn.Builder(app)
        .runCallbacksOn(mode)
        .withListener(object : RemoteVpnListener {
            override fun onServiceDisconnected(remoteVpnObject: RemoteVpn, oldState: VpnState) = restore
        })
        .build()

    private fun start(location: String = "de") = done { vpn.startVpn(location, "app", extra = Bundle(), callback = it) }

    /**
     * Runs block on a new thread while the test thread idles the main looper, where bind results
     * arrive, so a block waiting on the binding can finish.
     */
    private fun <T> onWorker(block: () -> T): T = await { future -> thread { future.complete(block()) } }

    private fun state() = result(vpn::getState).getOrThrow()

    private fun lastCredentials() = result(vpn::getLastCredentials).getOrThrow()

    private fun attemptId() = result(vpn::getConnectionAttemptId).getOrThrow()

    @Test
    fun bindsAndRunsCallbacksOnTheChosenThread() {
        assertTrue(onWorker(vpn::isServiceConnected))
        val main = Looper.getMainLooper().thread
        val threads = RemoteVpn.Builder.CallbackMode.entries.associateWith { mode ->
            await { future -> build(mode).getState(callbackOn(future)) }
        }
        assertEquals(main, threads[RemoteVpn.Builder.CallbackMode.UI])
        assertTrue(threads[RemoteVpn.Builder.CallbackMode.BACKGROUND]!!.name.startsWith("DefaultDispatcher"))
        assertNotEquals(main, threads[RemoteVpn.Builder.CallbackMode.BINDER])
    }

    private fun callbackOn(future: java.util.concurrent.CompletableFuture<Thread>) = object : Callback<VpnState> {
        override fun success(value: VpnState) {
            future.complete(Thread.currentThread())
        }

        override fun failure(e: VpnException) {
            future.completeExceptionally(e)
        }
    }

    @Test
    fun refusedBindFailsTheCall() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, AFVpnService::class.java))
        vpn = RemoteVpn.Builder(app).autoBind(false).runCallbacksOn(RemoteVpn.Builder.CallbackMode.BINDER).build()
        assertTrue(start() is ServiceBindFailedException)
        assertTrue(result(vpn::getTrafficStats).exceptionOrNull() is ServiceBindFailedException)
    }

    @Test
    fun enablesAndDisablesTheService() {
        RemoteVpn.setServiceEnabled(app, false)
        assertFalse(RemoteVpn.isServiceEnabled(app))
        RemoteVpn.setServiceEnabled(app, true)
        assertTrue(RemoteVpn.isServiceEnabled(app))
    }

    @Test
    fun startsOnceAndStops() {
        assertNull(start())
        assertEquals(CONNECTED, state())
        assertTrue(start() is WrongStateException)
        assertNull(done { vpn.stopVPN("app", it) })
        assertEquals(IDLE, state())
        assertEquals(listOf(IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, DISCONNECTING, IDLE), states)
    }

    @Test
    fun startWithoutPermissionFailsToEveryListener() {
        ShadowVpnService.setPrepareResult(Intent())
        val e = start()
        assertEquals(IDLE, state())
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(e), errors)
    }

    @Test
    fun restartsAndUpdatesOnlyWhenConnected() {
        assertTrue(done { vpn.restartVpn("us", "app", AppPolicy.forAll(), Bundle(), it) } is WrongStateException)
        assertTrue(done { vpn.updateConfig("us", "app", Bundle(), it) } is WrongStateException)
        start()
        val attempt = attemptId()
        assertNull(done { vpn.restartVpn("us", "app", AppPolicy.forAll(), Bundle(), it) })
        assertEquals("us", lastCredentials().location)
        assertNotEquals(attempt, attemptId())
        assertNull(done { vpn.updateConfig("fr", "app", Bundle(), it) })
        assertEquals("fr", lastCredentials().location)
        assertEquals(CONNECTED, state())
    }

    @Test
    fun removedStateListenerHearsNoMore() {
        start()
        vpn.removeVpnListener(stateListener)
        done { vpn.stopVPN("app", it) }
        assertEquals(CONNECTED, states.last())
    }

    @Test
    fun reportsTheConnectionOfTheStart() {
        val before = System.currentTimeMillis()
        start()
        val attempt = attemptId()
        assertEquals(attempt, result(vpn::getConnectionStatus).getOrThrow().connectionAttemptId)
        assertTrue(attempt.id.isNotEmpty())
        assertTrue(result(vpn::getStartVpnTimestamp).getOrThrow() in before..System.currentTimeMillis())
        assertEquals("de", lastCredentials().location)
    }

    @Test
    fun countsTrafficWhileConnected() {
        val updates = CopyOnWriteArrayList<Long>()
        val listener = object : TrafficListener {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                updates.add(bytesTx)
            }
        }
        vpn.addTrafficListener(listener)
        start()
        ShadowTunBuilder.apps.write(packet("192.0.2.1", 100) + packet("192.0.2.2", 60))
        idleUntil { updates.contains(160) }
        assertEquals(TrafficStats(160, 0), result(vpn::getTrafficStats).getOrThrow())
        vpn.removeTrafficListener(listener)
        ShadowTunBuilder.apps.write(packet("192.0.2.1", 40))
        idleUntil { result(vpn::getTrafficStats).getOrThrow().bytesTx == 200L }
        Thread.sleep(1500)
        assertEquals(160L, updates.last())
    }

    @Test
    fun runsThePerformanceTestAndSendsItsResultToTypedCallbacks() {
        val bundles = CopyOnWriteArrayList<Bundle>()
        val others = CopyOnWriteArrayList<Parcelable>()
        fun <T : Parcelable> callback(type: Class<T>, into: MutableList<in T>) = object : TypedVpnCallback<T> {
            override val type = type

            override fun onVpnCall(parcelable: T) {
                into.add(parcelable)
            }
        }
        val removed = callback(Bundle::class.java, others)
        vpn.addVpnCallback(removed)
        vpn.addVpnCallback(callback(TrafficStats::class.java, others))
        vpn.addVpnCallback(callback(Bundle::class.java, bundles))
        vpn.removeVpnCallback(removed)
        // Port 0 takes a free port; use closes the server after the checks.
        ServerSocket(0).use { server ->
            assertNull(done { vpn.startPerformanceTest("127.0.0.1", "{\"port\":${server.localPort}}", it) })
            idleUntil { bundles.isNotEmpty() }
            assertEquals(server.localPort, bundles.single().getInt("port"))
            assertTrue(bundles.single().containsKey("ms"))
        }
        assertNull(done(vpn::abortPerformanceTest))
        assertTrue(others.isEmpty())
    }

    @Test
    fun startUsesPreloadedCredentials() {
        vpn.preloadCredentials("de", Bundle())
        val preloaded = System.currentTimeMillis()
        Thread.sleep(5)
        start()
        assertTrue(lastCredentials().issuedAt <= preloaded)
        done { vpn.restartVpn("de", "app", AppPolicy.forAll(), Bundle(), it) }
        assertTrue(lastCredentials().issuedAt > preloaded)
    }

    @Test
    fun requestsThePermissionThroughTheActivity() {
        assertTrue(vpn.hasVpnPermissions())
        assertNull(done(vpn::requestVpnPermission))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertFalse(vpn.hasVpnPermissions())
        for ((answer, refused) in listOf(Activity.RESULT_CANCELED to true, Activity.RESULT_OK to false)) {
            val error = done {
                vpn.requestVpnPermission(it)
                idleUntil { shadowOf(app).peekNextStartedActivity() != null }
                val activity = Robolectric.buildActivity(VpnPermissionActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, answer, null)
                // Cleared so the next round waits for its own started activity.
                shadowOf(app).clearNextStartedActivities()
            }
            assertEquals(refused, error != null)
        }
    }

    @Test
    fun countsScannedConnectionsListedInAFile() {
        start()
        ShadowTunBuilder.apps.write(packet("192.0.2.1", 20) + packet("192.0.2.2", 20) + packet("192.0.2.1", 20))
        idleUntil { vpn.sessionScannedConnectionsCount == 2 }
        val file = File.createTempFile("scan", ".txt").apply { writeText("192.0.2.2\n198.51.100.7\n") }
        assertEquals(1, vpn.getScannedConnectionsCount(file.path))
        vpn.resetScannedConnectionsCount()
        assertEquals(0, vpn.sessionScannedConnectionsCount)
        assertEquals(0, vpn.getScannedConnectionsCount(file.path))
    }

    @Test
    fun dumpsTheServiceLogToAFile() {
        start()
        val path = result(vpn::getRemoteLogPath).getOrThrow()
        assertTrue(File(path).readText().contains("AFVpnService: State CONNECTED"))
    }

    @Test
    fun keepsTransportOperationOptions() {
        val options = Bundle().apply { putString("mode", "fast") }
        assertNull(done { vpn.transportVoidOperation(7, options, it) })
        val answer = result<Bundle> { vpn.transportBundleOperation(7, Bundle(), it) }.getOrThrow()
        assertEquals("fast", answer.getString("mode"))
    }

    @Test
    fun crashesTheServiceProcess() {
        assertNull(done(vpn::crashVpn))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun bypassesSocketsThroughProtect() {
        val file = File.createTempFile("socket", null)
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        assertTrue(onWorker { vpn.vpnRouter.bypassSocket(pfd) })
        assertEquals(listOf(pfd.fd), ShadowTunVpnService.protected)
    }

    @Test
    fun reconnectsWithANewAttempt() {
        start()
        val attempt = attemptId()
        states.clear()
        vpn.performReconnection()
        idleUntil { states.size == 2 }
        assertEquals(listOf(CONNECTING_VPN, CONNECTED), states)
        assertNotEquals(attempt, attemptId())
    }

    @Test
    fun serviceLossPausesOrDisconnects() {
        start()
        val connection = shadowOf(app).boundServiceConnections.single()
        val component = ComponentName(app, AFVpnService::class.java)
        restore = true
        connection.onServiceDisconnected(component)
        idleUntil { states.last() == PAUSED }
        assertEquals(PAUSED, state())
        restore = false
        result(vpn::getTrafficStats)
        idleUntil { states.last() == CONNECTED }
        connection.onServiceDisconnected(component)
        idleUntil { states.takeLast(2) == listOf(DISCONNECTING, IDLE) }
        vpn.reset()
        start()
        assertEquals(IDLE, states.last())
    }
}

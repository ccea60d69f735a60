/*
 * Runs the VPN as an Android VpnService and serves the IVpnControlService binder. Connect,
 * restart, stop, config update, reconnection, revoke and destroy all queue onto one single-thread
 * scheduled worker, so tunnel setup and teardown run one at a time in arrival order, and that same
 * worker polls traffic every second. State, attempt status, start time and credentials are
 * volatile fields written on the worker and read by binder threads. Events fan out to three
 * RemoteCallbackLists through one broadcast helper.
 */
package unified.vpn.sdk

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.Process
import android.os.RemoteCallbackList
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import stubs.VpnEngine

/** The SDK's VPN service: RemoteVpn drives it through the IVpnControlService binder. */
class AFVpnService : VpnService() {
    private val logger = Logger.create("AFVpnService")
    /**
     * Single thread: tunnel and sentTraffic are touched only by tasks run here, and each queued
     * task waits for the one before it.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val stateListeners = RemoteCallbackList<IRemoteVpnStateListener>()
    private val trafficListeners = RemoteCallbackList<IRemoteTrafficListener>()
    private val dataCallbacks = RemoteCallbackList<IRemoteVpnDataCallback>()
    private val engine = VpnEngine(::sendToCallbacks)
    private lateinit var credentialsSource: CredentialsSourceAdapter

    @Volatile
    private var state = VpnState.IDLE

    @Volatile
    private var status = ConnectionStatus(ConnectionAttemptId(""))

    @Volatile
    private var startTimestamp = 0L

    /**
     * Set only after a start or update succeeds and never cleared, so getLastStartCredentials
     * still returns it after a stop.
     */
    @Volatile
    private var lastCredentials: VpnServiceCredentials? = null
    private var tunnel: ParcelFileDescriptor? = null
    private var sentTraffic: TrafficStats? = null

    override fun onCreate() {
        super.onCreate()
        credentialsSource = CredentialsSourceAdapter(this)
        // The first poll runs one second after creation, then one second after each poll ends.
        worker.scheduleWithFixedDelay(::sendTraffic, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * The platform's SERVICE_INTERFACE bind gets VpnService's own binder; any other intent, like
     * the SDK's, gets the control binder.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onRevoke() {
        worker.execute(::disconnect)
    }

    override fun onDestroy() {
        worker.execute(::disconnect)
        // shutdown still runs the disconnect queued above, but it ends the periodic traffic poll
        // and refuses new tasks.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * The field is written before listeners are told, so a listener that calls getState sees the
     * new state.
     */
    private fun setState(newState: VpnState) {
        logger.info("State %s", newState)
        state = newState
        stateListeners.send { it.vpnStateChanged(newState) }
    }

    /**
     * Returns at once and the attempt runs on the worker, stepping through the CONNECTING states
     * to CONNECTED. Any exception goes to fail, which closes what was opened, returns to IDLE and
     * hands the error to the callback. The current state is not checked here.
     */
    private fun connect(virtualLocation: String, callback: IRemoteCompletableCallback) = worker.execute {
        try {
            setState(VpnState.CONNECTING_PERMISSIONS)
            if (prepare(this) != null) {
                throw VpnException("No VPN permission")
            }
            setState(VpnState.CONNECTING_CREDENTIALS)
            // Takes and removes preloaded credentials for this location if there are any;
            // otherwise new ones are issued.
            val credentials = credentialsSource.load(virtualLocation)
            setState(VpnState.CONNECTING_VPN)
            // The new attempt id is in place before the tunnel is built, so a failed setup still
            // leaves a fresh id.
            newAttempt()
            val tun = Builder()
                .addAddress(InetAddress.getByName(credentials.address), 32)
                .addDnsServer(InetAddress.getByName(credentials.dns))
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish() ?: throw VpnException("The tunnel was not established")
            // Stored before engine.start so that, if start throws, fail's close still closes this
            // descriptor.
            tunnel = tun
            engine.start(tun, credentials)
            startTimestamp = System.currentTimeMillis()
            lastCredentials = credentials
            setState(VpnState.CONNECTED)
            callback.onComplete()
        } catch (e: Exception) {
            callback.onError(fail(e))
        }
    }

    /** Closes the tunnel, goes IDLE and tells the state listeners; gives the error for a callback. */
    private fun fail(e: Exception): ExceptionContainer {
        logger.error(e)
        close()
        setState(VpnState.IDLE)
        val error = ExceptionContainer(VpnException.cast(e))
        stateListeners.send { it.vpnError(error) }
        return error
    }

    private fun newAttempt() {
        status = ConnectionStatus(ConnectionAttemptId(UUID.randomUUID().toString()))
    }

    private fun close() {
        engine.stop()
        tunnel?.close()
        tunnel = null
    }

    private fun disconnect() {
        setState(VpnState.DISCONNECTING)
        close()
        setState(VpnState.IDLE)
    }

    private fun sendTraffic() {
        val traffic = engine.trafficStats
        // Sends only while CONNECTED and only when the totals changed: TrafficStats(160, 0) polled
        // twice is sent once, by data class equality.
        if (state == VpnState.CONNECTED && traffic != sentTraffic) {
            sentTraffic = traffic
            trafficListeners.send { it.onTrafficUpdate(traffic.bytesTx, traffic.bytesRx) }
        }
    }

    private fun sendToCallbacks(parcelable: Parcelable) {
        val argument = Bundle().apply { putParcelable("arg", parcelable) }
        dataCallbacks.send { it.onVpnCall(argument) }
    }

    /**
     * Synchronized per list because a RemoteCallbackList allows one broadcast at a time. Each
     * listener call is caught and logged so one failing listener does not stop the rest, and
     * finishBroadcast in finally always pairs with beginBroadcast.
     */
    private fun <T : IInterface> RemoteCallbackList<T>.send(action: (T) -> Unit) = synchronized(this) {
        val count = beginBroadcast()
        try {
            for (i in 0 until count) {
                runCatching { action(getBroadcastItem(i)) }.onFailure(logger::error)
            }
        } finally {
            finishBroadcast()
        }
    }

    private val binder = object : IVpnControlService.Stub() {
        override fun getState(): VpnState = this@AFVpnService.state

        override fun start(
            virtualLocation: String,
            reason: String,
            appPolicy: AppPolicy,
            extra: Bundle,
            callback: IRemoteCompletableCallback
        ) = connect(virtualLocation, callback)

        override fun restart(
            virtualLocation: String,
            reason: String,
            appPolicy: AppPolicy,
            extra: Bundle,
            callback: IRemoteCompletableCallback
        ) {
            // Close is queued ahead of connect on the single worker, so the old tunnel is gone
            // before the new one is built; no DISCONNECTING state is sent.
            worker.execute(::close)
            connect(virtualLocation, callback)
        }

        override fun stop(reason: String, callback: IRemoteCompletableCallback) = worker.execute {
            disconnect()
            callback.onComplete()
        }

        // Reconnects the engine without touching the tunnel or the state. A failure goes to this
        // callback alone, with no listener broadcast, and the tunnel is kept.
        override fun updateConfig(
            virtualLocation: String,
            reason: String,
            extra: Bundle,
            callback: IRemoteCompletableCallback
        ) = worker.execute {
            try {
                val credentials = credentialsSource.load(virtualLocation)
                engine.reconnect(credentials)
                lastCredentials = credentials
                callback.onComplete()
            } catch (e: Exception) {
                logger.error(e)
                callback.onError(ExceptionContainer(VpnException.cast(e)))
            }
        }

        override fun requestVpnPermission(callback: IRemoteCompletableCallback) {
            // Runs on the binder thread. The activity starts in a new task, as a start from a
            // service requires, and carries the callback's binder so it can answer the caller
            // itself.
            if (prepare(this@AFVpnService) == null) {
                callback.onComplete()
            } else {
                startActivity(
                    Intent(this@AFVpnService, VpnPermissionActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(Bundle().apply { putBinder(VpnPermissionActivity.CALLBACK, callback.asBinder()) })
                )
            }
        }

        override fun getConnectionStatus(): ConnectionStatus = status

        override fun getStartVpnTimestamp(): Long = startTimestamp

        override fun getTrafficStats(): TrafficStats = engine.trafficStats

        override fun listenVpnState(listener: IRemoteVpnStateListener) {
            stateListeners.register(listener)
        }

        override fun removeVpnStateListener(listener: IRemoteVpnStateListener) {
            stateListeners.unregister(listener)
        }

        override fun listenTraffic(listener: IRemoteTrafficListener) {
            trafficListeners.register(listener)
        }

        override fun removeTrafficListener(listener: IRemoteTrafficListener) {
            trafficListeners.unregister(listener)
        }

        override fun listenVpnCallback(callback: IRemoteVpnDataCallback) {
            dataCallbacks.register(callback)
        }

        override fun removeVpnCallback(callback: IRemoteVpnDataCallback) {
            dataCallbacks.unregister(callback)
        }

        override fun getScannedConnectionsCount(fileName: String): Int = engine.getScannedConnectionsCount(fileName)

        override fun resetScannedConnectionsCount() = engine.resetScannedConnectionsCount()

        override fun getSessionScannedConnectionsCount(): Int = engine.sessionScannedConnectionsCount

        override fun getLogDump(): String {
            val file = File(cacheDir, "vpn.log")
            // The synchronizedList is copied under its own lock, as iteration requires. Each call
            // overwrites vpn.log in cacheDir and returns its path, not its text.
            file.writeText(synchronized(Logger.lines) { Logger.lines.joinToString("\n", postfix = "\n") })
            return file.path
        }

        override fun getLastStartCredentials(): VpnServiceCredentials? = lastCredentials

        override fun callVoidOperation(operation: Int, options: Bundle) = engine.callVoidOperation(operation, options)

        override fun callBundleOperation(operation: Int, options: Bundle): Bundle = engine.callBundleOperation(operation)

        override fun startPerformanceTest(ip: String, config: String) = engine.startPerformanceTest(ip, config)

        override fun abortPerformanceTest() = engine.abortPerformanceTest()

        override fun crashVpn() = Process.killProcess(Process.myPid())

        override fun bypassSocket(fd: ParcelFileDescriptor): Boolean = protect(fd.fd)

        // Does nothing unless the state is CONNECTED and credentials are known. Otherwise it
        // broadcasts CONNECTING_VPN with a new attempt id, reconnects the engine over the existing
        // tunnel and returns to CONNECTED. A failure goes through fail, which closes the tunnel
        // and ends in IDLE; its result is dropped, since there is no caller callback.
        override fun performReconnection() = worker.execute {
            val credentials = lastCredentials
            if (state == VpnState.CONNECTED && credentials != null) {
                setState(VpnState.CONNECTING_VPN)
                newAttempt()
                try {
                    engine.reconnect(credentials)
                    setState(VpnState.CONNECTED)
                } catch (e: Exception) {
                    fail(e)
                }
            }
        }
    }
}

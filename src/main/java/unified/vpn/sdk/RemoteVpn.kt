/*
 * RemoteVpn is a client-side proxy that drives a VPN control service across Android binder and
 * hands results back to callbacks. Most operations start a coroutine on the work scope, bind
 * through RemoteService, and run the remote call inside withDeathLink. withDeathLink suspends
 * until the remote completion callback fires, the action throws, or the binder dies.
 * foldWithCallback then delivers the Result on the callback context. Binder stubs receive state,
 * traffic and typed data events and fan them out to copy-on-write listener lists. Two shared
 * fields shape that flow: lastVpnState, and serviceRestoring, which holds back non-PAUSED state
 * events after a disconnect the listener treats as restorable.
 */
package unified.vpn.sdk

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.RemoteException
import com.anchorfree.toolkit.utils.ObjectHelper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * workContext runs every bind and remote call, and callbackContext runs every client notification.
 * When autoBind is true, a bind starts during construction without any caller asking for it.
 */
@Suppress("LongParameterList")
class RemoteVpn(
    private val context: Context,
    private val remoteServiceSource: RemoteService,
    workContext: CoroutineContext,
    private val callbackContext: CoroutineContext,
    private val listener: RemoteVpnListener,
    private val credentialsSourceAdapter: CredentialsSourceAdapter,
    autoBind: Boolean
) {

    /**
     * Defaults are main-thread callbacks, auto-binding and the EMPTY listener. Each setter returns
     * the same builder so calls can be chained.
     */
    class Builder(private val context: Context) {
        enum class CallbackMode {
            UI,
            BINDER,
            BACKGROUND
        }

        private var callbackExecutor: CoroutineContext = Dispatchers.Main
        private var autoBind = true
        private var listener: RemoteVpnListener = RemoteVpnListener.EMPTY

        /**
         * Callbacks for all vpn actions.
         * Callback are called on MainThread by default
         *
         * @param mode Thread on which VPN SDK will provide all callbacks to the client
         */
        fun runCallbacksOn(mode: CallbackMode): Builder {
            // BINDER builds its dispatcher from DirectExecutor rather than using a shared
            // coroutine dispatcher. UI and BACKGROUND use the Main and IO dispatchers.
            callbackExecutor = when (mode) {
                CallbackMode.UI -> Dispatchers.Main
                CallbackMode.BACKGROUND -> Dispatchers.IO
                CallbackMode.BINDER -> DirectExecutor().asCoroutineDispatcher()
            }
            return this
        }

        fun autoBind(value: Boolean): Builder {
            autoBind = value
            return this
        }

        fun withListener(listener: RemoteVpnListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): RemoteVpn {
            val remoteService: RemoteService = RemoteServiceImpl()
            // Each build creates its own single-thread executor, so all work coroutines of one
            // RemoteVpn run on one dedicated thread, though they may interleave at suspension
            // points.
            val workExecutor = Executors.newSingleThreadExecutor()
            return RemoteVpn(
                context,
                remoteService,
                workExecutor.asCoroutineDispatcher(),
                callbackExecutor,
                listener,
                CredentialsSourceAdapter(context),
                autoBind
            )
        }
    }

    companion object {
        /**
         * Turns the AFVpnService manifest component on or off through PackageManager.
         * DONT_KILL_APP keeps the app process alive while the component state changes.
         */
        fun setServiceEnabled(context: Context, enabled: Boolean) {
            val pm = context.packageManager
            pm.setComponentEnabledSetting(
                ComponentName(context, AFVpnService::class.java),
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        fun isServiceEnabled(context: Context): Boolean {
            val pm = context.packageManager
            val state = pm.getComponentEnabledSetting(ComponentName(context, AFVpnService::class.java))
            // Only an explicit DISABLED state counts as off. A DEFAULT state, meaning whatever the
            // manifest declares, also returns true.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
    }

    /**
     * Work and callback coroutines live in separate scopes, so a slow client callback does not
     * occupy the work thread.
     */
    private val workScope = CoroutineScope(workContext)
    private val callbackScope = CoroutineScope(callbackContext)
    internal val logger = Logger.create("RemoteVpn")
    /**
     * These binder stubs are invoked by the remote service on binder threads.
     * onServiceDisconnected unregisters all three from the service.
     */
    internal val remoteTrafficListener: IRemoteTrafficListener = RemoteTrafficListenerImpl()
    internal val remoteVpnStateListener: IRemoteVpnStateListener = RemoteVpnStateListenerImpl()

    /**
     * Copy-on-write lists let the notify loops iterate on the callback scope while other threads
     * add or remove listeners, without ConcurrentModificationException.
     */
    private val vpnListeners: MutableList<VpnStateListener> = CopyOnWriteArrayList()
    private val trafficListeners: MutableList<TrafficListener> = CopyOnWriteArrayList()
    private val vpnCallbacks: MutableList<TypedVpnCallback<out Parcelable>> = CopyOnWriteArrayList()
    internal val remoteVpnCallbackListener = RemoteVpnCallbackImpl()
    /**
     * Both overloads return false instead of throwing: the descriptor form catches RemoteException
     * and the int form catches IOException.
     */
    val vpnRouter: VpnRouter = object : VpnRouter {
        override fun bypassSocket(pfd: ParcelFileDescriptor): Boolean {
            return try {
                bypassRemoteSocket(pfd)
            } catch (e: RemoteException) {
                logger.error(e)
                false
            }
        }

        override fun bypassSocket(socket: Int): Boolean {
            return try {
                // ParcelFileDescriptor.fromFd duplicates the descriptor, so `use` closes only the
                // duplicate and the caller's socket stays open.
                ParcelFileDescriptor.fromFd(socket).use { bypassSocket(it) }
            } catch (e: IOException) {
                logger.error(e)
                false
            }
        }
    }

    /**
     * Written by the internal listener registered in init. getState falls back to it, and
     * onServiceDisconnected passes it to the listener.
     */
    private var lastVpnState: VpnState = VpnState.IDLE

    /**
     * Volatile because getState reads it on caller threads, while the work thread and binder
     * threads write it.
     */
    @Volatile
    private var serviceRestoring: Boolean = false

    init {
        remoteServiceSource.configure(
            RemoteVpnConnectActionClosure(this),
            RemoteVpnDisconnectActionClosure(this)
        )
        if (autoBind) {
            // The bind Result is discarded here; later operations call bind again themselves.
            workScope.launch { bind() }
        }
        // Registered in the same list as client listeners, so reset() removes it too, and
        // lastVpnState stops being refreshed after a reset.
        addVpnListener(object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) {
                lastVpnState = vpnState
            }

            override fun vpnError(e: VpnException) {
            }
        })
    }

    /**
     * Same as the primary constructor, but with RemoteVpnListener.EMPTY, so onServiceDisconnected
     * is decided by that empty listener.
     */
    constructor(
        context: Context,
        remoteServiceSource: RemoteService,
        workContext: CoroutineContext,
        callbackDispatcher: CoroutineContext,
        credentialsSourceAdapter: CredentialsSourceAdapter,
        autoBind: Boolean
    ) : this(
        context,
        remoteServiceSource,
        workContext,
        callbackDispatcher,
        RemoteVpnListener.EMPTY,
        credentialsSourceAdapter,
        autoBind
    )

    /**
     * Suspends the work coroutine until the closure has run on callbackContext, routing success to
     * the completion path and any exception to the error path.
     */
    private suspend fun foldWithCallback(result: Result<Unit>, callback: CompletableCallback) {
        val exception = result.exceptionOrNull()
        if (exception == null) {
            withContext(callbackContext, RemoteVpnFoldWithCallbackCompleteClosure(callback))
        } else {
            withContext(callbackContext, RemoteVpnFoldWithCallbackErrorClosure(callback, exception))
        }
    }

    private suspend fun <T> foldWithCallback(result: Result<T>, callback: Callback<T>) {
        val exception = result.exceptionOrNull()
        if (exception == null) {
            // getOrThrow cannot throw here, because a null exceptionOrNull means the Result is a
            // success.
            withContext(callbackContext, RemoteVpnFoldWithCallbackSuccessClosure(callback, result.getOrThrow()))
        } else {
            withContext(callbackContext, RemoteVpnFoldWithCallbackFailureClosure(callback, exception))
        }
    }

    /**
     * Clears state and traffic listeners only; typed vpnCallbacks stay registered.
     */
    fun reset() {
        vpnListeners.clear()
        trafficListeners.clear()
    }

    fun startVpn(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        appPolicy: AppPolicy = AppPolicy.forAll(),
        extra: Bundle,
        callback: CompletableCallback
    ) {
        logger.info("Start vpn and check bound")
        workScope.launch {
            // Throwing inside the action is caught by withDeathLink and becomes a failure Result,
            // so WrongStateException reaches callback's error path. Only CONNECTED is rejected, so
            // a start during CONNECTING_VPN is still forwarded.
            val result = withDeathLink { service: IVpnControlService, success: (Unit) -> Unit, failure: (Throwable) -> Unit ->
                if (service.state == VpnState.CONNECTED) {
                    throw WrongStateException("Wrong state to call start")
                }
                logger.verbose("Call remote service to start")
                service.start(virtualLocation, reason, appPolicy, extra, RemoteCompletable(success, failure))
            }
            foldWithCallback(result, callback)
        }
    }

    /**
     * Every operation binds first. Each bind carries the current serviceRestoring value under
     * "extra:restoring", so a bind made after a restorable disconnect sends true.
     */
    internal suspend fun bind(): Result<IVpnControlService> {
        val extras = Bundle().apply {
            putBoolean("extra:restoring", serviceRestoring)
        }
        return remoteServiceSource.bind(context, extras)
    }

    fun restartVpn(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        appPolicy: AppPolicy,
        extra: Bundle,
        callback: CompletableCallback
    ) {
        workScope.launch {
            val result =
                withDeathLink { service: IVpnControlService, success: (Unit) -> Unit, failure: (Throwable) -> Unit ->
                    if (service.state != VpnState.CONNECTED) {
                        throw WrongStateException("Wrong state to call restart")
                    }
                    service.restart(virtualLocation, reason, appPolicy, extra, RemoteCompletable(success, failure))
                }
            foldWithCallback(result, callback)
        }
    }

    fun stopVPN(@TrackingConstants.GprReason reason: String, callback: CompletableCallback) {
        workScope.launch {
            val result =
                withDeathLink { service: IVpnControlService, success: (Unit) -> Unit, failure: (Throwable) -> Unit ->
                    logger.info("remoteVpn stopVpn")
                    // Clearing the flag first means DISCONNECTING and IDLE events from the stop
                    // pass through notifyStateListeners instead of being dropped.
                    serviceRestoring = false
                    service.stop(reason, RemoteCompletable(success, failure))
                }
            foldWithCallback(result, callback)
        }
    }

    /**
     * Adapts the binder completion callback to withDeathLink's lambdas. onComplete resumes with
     * Unit, and onError unpacks the exception carried by ExceptionContainer.
     */
    private class RemoteCompletable(
        private val success: (Unit) -> Unit,
        private val failure: (Throwable) -> Unit
    ) : IRemoteCompletableCallback.Stub() {

        override fun onComplete() {
            success(Unit)
        }

        override fun onError(ec: ExceptionContainer) {
            failure(ec.exception())
        }
    }

    fun getConnectionAttemptId(callback: Callback<ConnectionAttemptId>) {
        workScope.launch {
            // The read is synchronous, so success is called before action returns. The failure
            // lambda goes unused because exceptions reach withDeathLink's catch.
            val result = withDeathLink { service, success: (ConnectionAttemptId) -> Unit, _: (Throwable) -> Unit ->
                success(service.connectionStatus.connectionAttemptId)
            }
            foldWithCallback(result, callback)
        }
    }

    fun getState(callback: Callback<VpnState>) {
        // While restoring, PAUSED is answered at once on the caller's thread rather than on
        // callbackContext, and the service is not bound.
        if (serviceRestoring) {
            callback.success(VpnState.PAUSED)
        } else {
            workScope.launch {
                val res = withDeathLink { service, success: (VpnState) -> Unit, _: (Throwable) -> Unit ->
                    success(service.state)
                }
                // Any failure, whether from bind, binder death or the remote call, is replaced by
                // lastVpnState. The callback therefore always gets success, never failure.
                val effectiveRes = res.recover {
                    lastVpnState
                }
                foldWithCallback(effectiveRes, callback)
            }
        }
    }

    fun addVpnListener(vpnListener: VpnStateListener) {
        // Duplicates are allowed, and a listener added twice is notified twice. remove drops one
        // occurrence per call.
        vpnListeners.add(vpnListener)
    }

    fun addTrafficListener(trafficListener: TrafficListener) {
        trafficListeners.add(trafficListener)
    }

    fun removeVpnListener(vpnListener: VpnStateListener) {
        vpnListeners.remove(vpnListener)
    }

    fun addVpnCallback(vpnCallback: TypedVpnCallback<out Parcelable>) {
        vpnCallbacks.add(vpnCallback)
    }

    fun removeTrafficListener(trafficListener: TrafficListener) {
        trafficListeners.remove(trafficListener)
    }

    fun removeVpnCallback(vpnCallback: VpnCallback<out Parcelable>) {
        vpnCallbacks.remove(vpnCallback)
    }

    /**
     * Same pattern as the other getters: a synchronous remote read wrapped in withDeathLink, then
     * folded on the callback context.
     */
    fun getConnectionStatus(callback: Callback<ConnectionStatus>) {
        workScope.launch {
            val result = withDeathLink { service, success: (ConnectionStatus) -> Unit, _: (Throwable) -> Unit ->
                success(service.connectionStatus)
            }
            foldWithCallback(result, callback)
        }
    }

    fun getStartVpnTimestamp(callback: Callback<Long>) {
        workScope.launch {
            val result = withDeathLink { service, success: (Long) -> Unit, _: (Throwable) -> Unit ->
                success(service.startVpnTimestamp)
            }
            foldWithCallback(result, callback)
        }
    }

    fun getTrafficStats(callback: Callback<TrafficStats>) {
        workScope.launch {
            val result = withDeathLink { service, success: (TrafficStats) -> Unit, _: (Throwable) -> Unit ->
                success(service.getTrafficStats())
            }
            foldWithCallback(result, callback)
        }
    }

    private inner class RemoteTrafficListenerImpl : IRemoteTrafficListener.Stub() {
        /**
         * Runs on a binder thread; the notification itself is re-dispatched onto the callback
         * scope.
         */
        override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
            notifyTrafficListeners(bytesTx, bytesRx)
        }
    }

    private inner class RemoteVpnStateListenerImpl : IRemoteVpnStateListener.Stub() {
        override fun vpnStateChanged(state: VpnState) {
            notifyStateListeners(state)
        }

        /**
         * The exception is unpacked from its container on the binder thread before being
         * dispatched to listeners.
         */
        override fun vpnError(e: ExceptionContainer) {
            notifyStateListenersForException(e.exception())
        }
    }

    internal fun notifyStateListeners(state: VpnState) {
        logger.info("Change state to %s serviceRestoring=%s", state.name, serviceRestoring)
        // CONNECTED or any CONNECTING state ends restoring; after that, only PAUSED gets through
        // while restoring is on. Example: restoring=true, service sends IDLE, so it is dropped;
        // then CONNECTING_VPN arrives, the flag clears and it is delivered.
        if (state == VpnState.CONNECTED) {
            serviceRestoring = false
        }
        if (state === VpnState.CONNECTING_PERMISSIONS || state === VpnState.CONNECTING_CREDENTIALS || state === VpnState.CONNECTING_VPN) {
            serviceRestoring = false
        }
        if (state != VpnState.PAUSED && serviceRestoring) {
            return
        }
        // Each state starts its own coroutine. On the BACKGROUND mode's multi-threaded IO
        // dispatcher, two successive states are not guaranteed to reach listeners in order.
        callbackScope.launch {
            for (vpnListener in vpnListeners) {
                vpnListener.vpnStateChanged(state)
            }
        }
    }

    fun preloadCredentials(virtualLocation: String, bundle: Bundle) {
        // Runs synchronously on the caller's thread and does not bind to the service.
        credentialsSourceAdapter.preloadCredentials(virtualLocation, bundle)
    }

    // Binds to the service and runs the action; fails if the service binder dies before a result is delivered.
    internal suspend fun <T : Any> withDeathLink(
        action: (IVpnControlService, (T) -> Unit, (Throwable) -> Unit) -> Unit
    ): Result<T> {
        // A bind failure is returned as is, without linking to death or running the action.
        val service = bind().getOrElse { e: Throwable ->
            return Result.failure(e)
        }

        // suspendCancellableCoroutine rethrows a failure resume as an exception, and runCatching
        // turns it back into a Result.
        return runCatching {
            suspendCancellableCoroutine { cont ->
                val binder: IBinder = service.asBinder()
                val deathRecipient: IBinder.DeathRecipient = RemoteVpnWithDeathLinkDeathRecipient(cont)
                // linkToDeath throws RemoteException if the service process is already dead. That
                // exception escapes the block and becomes a failure via runCatching.
                binder.linkToDeath(deathRecipient, 0)
                try {
                    // The action may resume synchronously, as the getters do, or later from a
                    // binder thread, as RemoteCompletable does. Each path unlinks before resuming,
                    // so the recipient does not outlive the call.
                    action(
                        service,
                        { value ->
                            safeUnlinkDeath(binder, deathRecipient)
                            cont.resumeWith(Result.success(value))
                        }, { e ->
                            safeUnlinkDeath(binder, deathRecipient)
                            cont.resumeWith(Result.failure(e))
                        })
                } catch (e: Throwable) {
                    safeUnlinkDeath(binder, deathRecipient)
                    cont.resumeWith(Result.failure(e))
                }
            }
        }
    }

    /**
     * unlinkToDeath throws if the recipient is no longer linked, for example after the binder has
     * died. That error is only logged, so it cannot replace the Result being delivered.
     */
    private fun safeUnlinkDeath(binder: IBinder, deathRecipient: IBinder.DeathRecipient) {
        runCatching {
            binder.unlinkToDeath(deathRecipient, 0)
        }.onFailure { e: Throwable ->
            logger.error(e)
        }
    }

    internal fun onConnectedToService(service: IVpnControlService) {
        // The closure runs on the work scope, so it is serialised with the other work coroutines
        // of this instance.
        workScope.launch(block = RemoteVpnOnConnectedToServiceClosure(service, this))
    }

    internal fun onServiceDisconnected(service: IVpnControlService) {
        // Each removal is wrapped on its own, so a failure removing one stub does not skip the
        // others. doSafely also catches unchecked exceptions that the inner RemoteException catch
        // misses.
        doSafely(Runnable {
            try {
                service.removeTrafficListener(remoteTrafficListener)
            } catch (e1: RemoteException) {
                logger.error(e1)
            }
        })
        doSafely(Runnable {
            try {
                service.removeVpnStateListener(remoteVpnStateListener)
            } catch (e1: RemoteException) {
                logger.error(e1)
            }
        })
        doSafely(Runnable {
            try {
                service.removeVpnCallback(remoteVpnCallbackListener)
            } catch (e1: RemoteException) {
                logger.error(e1)
            }
        })
        // Captured before any notification, because the listener updates lastVpnState
        // asynchronously on the callback scope.
        val prevState = lastVpnState
        // Cleared so that the DISCONNECTING and IDLE events in the false branch are not
        // suppressed.
        serviceRestoring = false
        try {
            // If the listener returns false, clients see DISCONNECTING then IDLE. If it returns
            // true, restoring starts and only PAUSED is shown until a CONNECTING or CONNECTED
            // state arrives.
            if (!listener.onServiceDisconnected(
                    this,
                    prevState
                )
            ) {
                notifyStateListeners(VpnState.DISCONNECTING)
                notifyStateListeners(VpnState.IDLE)
            } else {
                serviceRestoring = true
                notifyStateListeners(VpnState.PAUSED)
            }
        } catch (e: Exception) {
            logger.error(e)
        }
    }

    private fun doSafely(action: Runnable) {
        try {
            action.run()
        } catch (e: Exception) {
            logger.error(e)
        }
    }

    private fun notifyStateListenersForException(e: VpnException) {
        // Errors are not filtered by serviceRestoring. Unlike state changes, they reach listeners
        // even while restoring.
        callbackScope.launch { handleVpnException(e) }
    }

    private fun sendExceptionToClient(e: VpnException) {
        callbackScope.launch {
            for (vpnListener in vpnListeners) {
                vpnListener.vpnError(e)
            }
        }
    }

    private fun handleVpnException(e: VpnException) {
        // Called from inside a callback-scope coroutine, yet it launches another one, so each
        // error is dispatched through two launches.
        sendExceptionToClient(e)
    }

    private fun notifyTrafficListeners(bytesTx: Long, bytesRx: Long) {
        // Traffic byte counts from the service are passed on unchanged to every registered traffic
        // listener.
        callbackScope.launch {
            for (trafficListener in trafficListeners) {
                trafficListener.onTrafficUpdate(bytesTx, bytesRx)
            }
        }
    }

    fun updateConfig(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        extra: Bundle,
        callback: CompletableCallback
    ) {
        workScope.launch {
            val result =
                withDeathLink { service: IVpnControlService, success: (Unit) -> Unit, failure: (Throwable) -> Unit ->
                    logger.verbose("Call remote service to update")
                    val state = service.state
                    // Like restart, updating the config is forwarded only while the service
                    // reports CONNECTED; otherwise the callback gets WrongStateException.
                    if (state != VpnState.CONNECTED) {
                        throw WrongStateException("Wrong state to call update")
                    }
                    service.updateConfig(virtualLocation, reason, extra, RemoteCompletable(success, failure))
                }

            foldWithCallback(result, callback)
        }
    }

    fun hasVpnPermissions(): Boolean {
        // VpnService.prepare returns null when the user has already granted VPN consent. The check
        // is local and needs no binding.
        return VpnService.prepare(context) == null
    }

    fun requestVpnPermission(completableCallback: CompletableCallback) {
        workScope.launch {
            withDeathLink { service, success: (Unit) -> Unit, failure: (Throwable) -> Unit ->
                service.requestVpnPermission(RemoteCompletable(success, failure))
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    fun getScannedConnectionsCount(fileName: String): Int {
        // Synchronous: runs on the caller's thread with no coroutine and no death link. 0 is the
        // default value given to getIfServiceAvailable.
        return remoteServiceSource.getIfServiceAvailable(0) {
            getScannedConnectionsCount(fileName)
        }
    }

    fun resetScannedConnectionsCount() {
        // Synchronous; the reset goes through doIfServiceAvailable rather than binding.
        remoteServiceSource.doIfServiceAvailable {
            resetScannedConnectionsCount()
        }
    }

    val sessionScannedConnectionsCount: Int
        get() = remoteServiceSource.getIfServiceAvailable(0) { sessionScannedConnectionsCount }

    fun getRemoteLogPath(callback: Callback<String>) {
        workScope.launch {
            withDeathLink { service, success: (String) -> Unit, _: (Throwable) -> Unit ->
                success(service.getLogDump())
            }.let { foldWithCallback(it, callback) }
        }
    }

    fun getLastCredentials(callback: Callback<VpnServiceCredentials>) {
        workScope.launch {
            withDeathLink { service, success: (VpnServiceCredentials) -> Unit, _: (Throwable) -> Unit ->
                success(service.getLastStartCredentials())
            }.let { foldWithCallback(it, callback) }
        }
    }

    internal inner class RemoteVpnCallbackImpl : IRemoteVpnDataCallback.Stub() {
        override fun onVpnCall(argument: Bundle) {
            // The Bundle arrives from binder, and getParcelable needs the app's class loader to
            // unmarshal app-defined Parcelable classes.
            argument.classLoader = context.classLoader
            // A Bundle without "arg" fails here on the binder thread, and nothing is dispatched.
            val arg = ObjectHelper.requireNonNull<Parcelable>(
                argument.getParcelable<Parcelable>("arg"),
                "arg is null"
            )
            notifyVpnCallback(arg)
        }
    }

    /**
     * Dispatch is by runtime type: a callback receives the argument only if it is an instance of
     * the callback's declared type, subclasses included. The isInstance check is what makes the
     * unchecked cast hold.
     */
    private fun <T : Parcelable> notifyVpnCallback(argument: T) {
        callbackScope.launch {
            for (vpnCallback in vpnCallbacks) {
                val typeOfArgument = vpnCallback.type
                if (typeOfArgument.isInstance(argument)) {
                    (vpnCallback as VpnCallback<T>).onVpnCall(argument)
                }
            }
        }
    }

    fun transportVoidOperation(
        opType: Int,
        options: Bundle,
        completableCallback: CompletableCallback
    ) {
        workScope.launch {

            withDeathLink { service, success: (Unit) -> Unit, _: (Throwable) -> Unit ->
                service.callVoidOperation(opType, options)
                success(Unit)
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    fun transportBundleOperation(
        opType: Int,
        options: Bundle,
        completableCallback: Callback<Bundle>
    ) {
        workScope.launch {

            withDeathLink { service, success: (Bundle) -> Unit, _: (Throwable) -> Unit ->
                success(service.callBundleOperation(opType, options))
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    fun startPerformanceTest(ip: String, config: String, completableCallback: CompletableCallback) {
        workScope.launch {
            withDeathLink { service, success: (Unit) -> Unit, _: (Throwable) -> Unit ->
                service.startPerformanceTest(ip, config)
                success(Unit)
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    fun abortPerformanceTest(completableCallback: CompletableCallback) {
        workScope.launch {

            withDeathLink { service, success: (Unit) -> Unit, _: (Throwable) -> Unit ->
                service.abortPerformanceTest()
                success(Unit)
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    fun crashVpn(completableCallback: CompletableCallback) {
        workScope.launch {

            withDeathLink { service, success: (Unit) -> Unit, _: (Throwable) -> Unit ->
                service.crashVpn()
                success(Unit)
            }.let { foldWithCallback(it, completableCallback) }
        }
    }

    @Throws(RemoteException::class)
    private fun bypassRemoteSocket(fileDescriptor: ParcelFileDescriptor): Boolean {
        // runBlocking blocks the caller until bind completes. getOrThrow rethrows whatever bind
        // failed with, and no death link is set up for this call.
        return runBlocking {
            bind().map { it.bypassSocket(fileDescriptor) }
        }.getOrThrow()
    }

    fun performReconnection() {
        // The Result is discarded, and no callback reports success or failure.
        workScope.launch {
            withDeathLink { service, success: (Unit) -> Unit, _: (Throwable) -> Unit ->
                service.performReconnection()
                success(Unit)
            }
        }
    }

    fun isServiceConnected(): Boolean {
        // Blocks the caller until a bind attempt finishes, so this check can itself trigger a
        // bind.
        return runBlocking {
            bind().isSuccess
        }
    }
}

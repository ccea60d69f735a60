/*
 * Adapts a RemoteServiceSource to the RemoteService contract. The source is built once in init.
 * Its mapper turns the bound IBinder into an IVpnControlService and names AFVpnService as the
 * service to bind. Bind and both availability calls delegate straight to the source. Connect and
 * disconnect events pass through two private methods into replaceable callbacks.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Context
import android.os.Bundle
import android.os.IBinder

class RemoteServiceImpl : RemoteService {


    /**
     * Both start as no-ops, so events that arrive before configure runs are dropped.
     */
    private var onConnectAction: IVpnControlService.() -> Unit = {}
    private var onDisConnectAction: IVpnControlService.() -> Unit = {}

    private val remoteServiceSource: RemoteServiceSource<IVpnControlService>

    init {
        remoteServiceSource =
            RemoteServiceSource
                .newBuilder(object :
                    RemoteServiceSource.RemoteServiceMapper<IVpnControlService> {
                    override fun map(binder: IBinder): IVpnControlService {
                        // Wraps the raw binder in the generated AIDL proxy for IVpnControlService.
                        return IVpnControlService.Stub.asInterface(binder)
                    }

                    override val service: Class<out Service?>?
                        get() = AFVpnService::class.java
                })
                .actionOnConnect(::onConnectedToService)
                .actionOnDisconnect(::onServiceDisconnected)
                .build()
    }

    /**
     * The field is read on each event rather than captured at build time, so a later configure
     * call takes effect for the next event.
     */
    private fun onConnectedToService(vpnControlService: IVpnControlService) {
        onConnectAction.invoke(vpnControlService)
    }

    private fun onServiceDisconnected(vpnControlService: IVpnControlService) {
        onDisConnectAction.invoke(vpnControlService)
    }

    override fun configure(
        onConnectAction: (IVpnControlService) -> Unit,
        onDisConnectAction: (IVpnControlService) -> Unit
    ) {
        this.onConnectAction = onConnectAction
        this.onDisConnectAction = onDisConnectAction
    }

    override suspend fun bind(context: Context, startExtras: Bundle): Result<IVpnControlService> {
        return remoteServiceSource.bind(context, startExtras)
    }

    override fun <K : Any> getIfServiceAvailable(
        defaultValue: K,
        function: IVpnControlService.() -> K
    ): K {
        return remoteServiceSource.getIfServiceAvailable(defaultValue, function)
    }

    override fun doIfServiceAvailable(consumer: IVpnControlService.() -> Unit) {
        remoteServiceSource.doIfServiceAvailable(consumer)
    }
}

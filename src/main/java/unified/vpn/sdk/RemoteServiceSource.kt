/*
 * Binds to the service the mapper names and gives callers the mapped interface, suspending until
 * it connects. The first bind calls bindService and stores a CompletableDeferred; later callers
 * await that same one, and once connected the cached service returns at once. onServiceConnected
 * maps the binder, runs onConnect, caches the result and completes the deferred.
 * onServiceDisconnected clears both and runs onDisconnect.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred

/** Binds to a service; concurrent callers share one binding. */
class RemoteServiceSource<T : Any> private constructor(
    private val mapper: RemoteServiceMapper<T>,
    private val onConnect: (T) -> Unit,
    private val onDisconnect: (T) -> Unit
) : ServiceConnection {

    interface RemoteServiceMapper<T> {
        fun map(binder: IBinder): T

        val service: Class<out Service?>?
    }

    class Builder<T : Any>(private val mapper: RemoteServiceMapper<T>) {
        private var onConnect: (T) -> Unit = {}
        private var onDisconnect: (T) -> Unit = {}

        fun actionOnConnect(action: (T) -> Unit) = apply { onConnect = action }

        fun actionOnDisconnect(action: (T) -> Unit) = apply { onDisconnect = action }

        fun build() = RemoteServiceSource(mapper, onConnect, onDisconnect)
    }

    companion object {
        fun <T : Any> newBuilder(mapper: RemoteServiceMapper<T>) = Builder(mapper)
    }

    @Volatile
    private var service: T? = null
    private var binding: CompletableDeferred<T>? = null

    suspend fun bind(context: Context, extras: Bundle): Result<T> {
        // Fast path outside the lock; service is volatile for this read.
        service?.let { return Result.success(it) }
        val pending = synchronized(this) {
            binding ?: CompletableDeferred<T>().also { deferred ->
                binding = deferred
                val intent = Intent(context, mapper.service).putExtras(extras)
                // On refusal the deferred is cleared so a later bind tries again, and this caller
                // gets a failed Result holding ServiceBindFailedException.
                if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    binding = null
                    deferred.completeExceptionally(ServiceBindFailedException())
                }
            }
        }
        // runCatching also catches CancellationException, so a cancelled wait comes back as a
        // failed Result.
        return runCatching { pending.await() }
    }

    fun <K : Any> getIfServiceAvailable(defaultValue: K, function: T.() -> K): K =
        service?.function() ?: defaultValue

    fun doIfServiceAvailable(consumer: T.() -> Unit) {
        service?.consumer()
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val connected = mapper.map(binder)
        // onConnect runs before the service is cached or any waiter resumes.
        onConnect(connected)
        service = connected
        synchronized(this) { binding }?.complete(connected)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        val lost = service ?: return
        service = null
        synchronized(this) { binding = null }
        onDisconnect(lost)
    }
}

package unified.vpn.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The host's part: the VPN permission granted, the service made, its binder handed to bindService. */
fun hostService(app: Application): AFVpnService {
    // A null prepare result means the VPN permission is already granted.
    ShadowVpnService.setPrepareResult(null)
    val service = Robolectric.buildService(AFVpnService::class.java).create().get()
    // The Intent has no action, so onBind returns the control binder rather than VpnService's own.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AFVpnService::class.java),
        service.onBind(Intent())
    )
    return service
}

/** Idles the main looper, where bindService answers, until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    // Gives up after ten seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Robolectric runs main-looper work only when idled. The sleep lets the worker threads
        // move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun <T> await(call: (CompletableFuture<T>) -> Unit): T {
    val future = CompletableFuture<T>()
    call(future)
    idleUntil(future::isDone)
    // The future is already done, so the zero timeout never waits. A failure is rethrown, wrapped
    // in ExecutionException.
    return future.get(0, TimeUnit.SECONDS)
}

fun <T> result(call: (Callback<T>) -> Unit): Result<T> = await { future ->
    call(object : Callback<T> {
        override fun success(value: T) {
            future.complete(Result.success(value))
        }

        override fun failure(e: VpnException) {
            future.complete(Result.failure(e))
        }
    })
}

/** The error a CompletableCallback gets, or null when it completes. */
fun done(call: (CompletableCallback) -> Unit): VpnException? = await { future ->
    call(object : CompletableCallback {
        override fun complete() {
            future.complete(null)
        }

        override fun error(e: VpnException) {
            future.complete(e)
        }
    })
}

/** An IPv4 packet of [size] bytes to [destination], as an app writes it into the tunnel. */
fun packet(destination: String, size: Int) = ByteArray(size).also {
    // 0x45 marks IPv4 with a 20-byte header.
    it[0] = 0x45
    // Total length is big-endian in bytes 2 and 3, so 1200 becomes 0x04, 0xB0.
    it[2] = (size shr 8).toByte()
    it[3] = size.toByte()
    // The IPv4 destination address sits at offset 16.
    InetAddress.getByName(destination).address.copyInto(it, 16)
}

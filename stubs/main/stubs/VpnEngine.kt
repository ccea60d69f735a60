// Stand-in for the VPN protocol engine and its server, which can't be had here. It reads the IPv4
// packets that apps write into the tunnel and counts their bytes, keeps each new destination address
// as a scanned connection, keeps the transport operations' options, and runs the performance test as
// a timed TCP connect. Nothing goes to a server, so nothing is received.
package stubs

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject
import unified.vpn.sdk.TrafficStats
import unified.vpn.sdk.VpnServiceCredentials

class VpnEngine(private val send: (Parcelable) -> Unit) {
    private val bytesTx = AtomicLong()
    private val scanned: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val options = ConcurrentHashMap<Int, Bundle>()

    @Volatile
    private var reader: Thread? = null

    @Volatile
    private var credentials: VpnServiceCredentials? = null

    @Volatile
    private var testSocket: Socket? = null

    val trafficStats: TrafficStats
        get() = TrafficStats(bytesTx.get(), 0)

    fun start(tun: ParcelFileDescriptor, credentials: VpnServiceCredentials) {
        this.credentials = credentials
        bytesTx.set(0)
        val input = DataInputStream(FileInputStream(tun.fileDescriptor))
        reader = thread(start = false, isDaemon = true, name = "vpn-engine") {
            val header = ByteArray(20)
            try {
                while (true) {
                    input.readFully(header)
                    val length = (header[2].toInt() and 0xff shl 8) or (header[3].toInt() and 0xff)
                    input.readFully(ByteArray(length - header.size))
                    if (reader !== Thread.currentThread()) break
                    bytesTx.addAndGet(length.toLong())
                    scanned.add(InetAddress.getByAddress(header.copyOfRange(16, 20)).hostAddress!!)
                }
            } catch (e: IOException) {
                // the tunnel is closed
            }
        }
        reader?.start()
    }

    fun reconnect(credentials: VpnServiceCredentials) {
        this.credentials = credentials
    }

    fun stop() {
        reader = null
        credentials = null
    }

    fun getScannedConnectionsCount(fileName: String): Int =
        File(fileName).takeIf { it.isFile }?.readLines()?.count { it.trim() in scanned } ?: 0

    fun resetScannedConnectionsCount() = scanned.clear()

    val sessionScannedConnectionsCount: Int
        get() = scanned.size

    fun callVoidOperation(operation: Int, options: Bundle) {
        this.options[operation] = options
    }

    fun callBundleOperation(operation: Int): Bundle = options[operation] ?: Bundle()

    fun startPerformanceTest(ip: String, config: String) {
        val port = JSONObject(config).getInt("port")
        val socket = Socket()
        testSocket = socket
        thread(isDaemon = true, name = "vpn-performance-test") {
            val result = Bundle().apply {
                putString("ip", ip)
                putInt("port", port)
            }
            val started = System.nanoTime()
            try {
                socket.use { it.connect(InetSocketAddress(ip, port), 10_000) }
                result.putLong("ms", (System.nanoTime() - started) / 1_000_000)
            } catch (e: IOException) {
                result.putString("error", e.toString())
            }
            send(result)
        }
    }

    fun abortPerformanceTest() {
        testSocket?.close()
    }
}

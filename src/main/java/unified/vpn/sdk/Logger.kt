/*
 * Each Logger prints to logcat under its tag and appends "tag: message" to one process-wide
 * synchronized list. AFVpnService's log dump copies that list under the list's lock.
 */
package unified.vpn.sdk

import android.util.Log
import java.util.Collections

/** Logs to logcat and keeps the lines, for the service's log dump. */
class Logger private constructor(private val tag: String) {

    /**
     * String.format throws before anything is logged when the format and its arguments don't
     * match.
     */
    fun info(format: String, vararg args: Any?) = log(Log.INFO, String.format(format, *args))

    fun verbose(format: String, vararg args: Any?) = log(Log.VERBOSE, String.format(format, *args))

    fun error(e: Throwable) = log(Log.ERROR, Log.getStackTraceString(e))

    private fun log(priority: Int, message: String) {
        Log.println(priority, tag, message)
        lines.add("$tag: $message")
    }

    companion object {
        internal val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

        fun create(tag: String): Logger = Logger(tag)
    }
}

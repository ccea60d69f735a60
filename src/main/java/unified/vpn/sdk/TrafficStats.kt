/*
 * Parcelable totals of bytes sent and received; equality compares both counts.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TrafficStats(val bytesTx: Long, val bytesRx: Long) : Parcelable

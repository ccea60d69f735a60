/*
 * Parcelable wrapper for the string id of one connection attempt.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ConnectionAttemptId(val id: String) : Parcelable

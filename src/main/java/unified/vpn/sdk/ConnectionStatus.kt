/*
 * Parcelable status carrying the id of the latest connection attempt.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ConnectionStatus(val connectionAttemptId: ConnectionAttemptId) : Parcelable

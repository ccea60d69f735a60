package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What the service needs to set up the tunnel and connect, issued for one location. */
@Parcelize
data class VpnServiceCredentials(
    val location: String,
    val server: String,
    val address: String,
    val dns: String,
    val issuedAt: Long
) : Parcelable

/*
 * Lets a VpnException travel through Parcelable binder interfaces; exception() returns it.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class ExceptionContainer(private val exception: VpnException) : Parcelable {
    fun exception(): VpnException = exception
}

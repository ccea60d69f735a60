package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Which apps go through the VPN; forAll() is every app. */
@Parcelize
class AppPolicy : Parcelable {
    companion object {
        /**
         * JvmStatic lets Java callers write AppPolicy.forAll().
         */
        @JvmStatic
        fun forAll(): AppPolicy = AppPolicy()
    }
}

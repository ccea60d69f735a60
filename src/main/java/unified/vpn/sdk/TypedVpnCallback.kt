package unified.vpn.sdk

import android.os.Parcelable

/** A VpnCallback that gets only the Parcelables of its type. */
interface TypedVpnCallback<T : Parcelable> : VpnCallback<T> {
    /**
     * The class a Parcelable must have to reach onVpnCall.
     */
    val type: Class<T>
}

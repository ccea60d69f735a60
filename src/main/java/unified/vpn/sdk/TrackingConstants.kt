package unified.vpn.sdk

/**
 * Holds annotations only; GprReason is kept in source, not bytecode.
 */
object TrackingConstants {
    /** Marks the strings that give the reason of a start, restart, stop or update. */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class GprReason
}

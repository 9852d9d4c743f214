package com.seldaro.printing.permission

/**
 * The resolved state of one [PrintingPermissionType] grant.
 */
public sealed class PrintingPermissionStatus {

    /** Granted — discovery/connection for this capability may proceed. */
    public data object Granted : PrintingPermissionStatus()

    /** Denied by the user or the system. */
    public data object Denied : PrintingPermissionStatus()

    /** A rationale should be shown to the user before prompting. */
    public data object ShouldShowRationale : PrintingPermissionStatus()

    /** Not yet determined — the user hasn't been prompted for this capability. */
    public data object NotRequested : PrintingPermissionStatus()

    /**
     * Not applicable on this target/configuration — there is no real permission
     * to obtain. [isUsable] is `true` in this state, so callers don't need to
     * special-case "no permission needed" anywhere else.
     */
    public data object NotApplicable : PrintingPermissionStatus()

    /**
     * `true` only when discovery/connection may proceed right now, i.e. the
     * status is [Granted] or [NotApplicable].
     */
    public val isUsable: Boolean
        get() = this is Granted || this is NotApplicable
}

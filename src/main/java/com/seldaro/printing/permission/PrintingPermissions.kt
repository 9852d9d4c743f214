@file:JvmName("PrintingPermissionsKt")

package com.seldaro.printing.permission

import com.seldaro.core.di.SeldaroKoin

/**
 * Runtime-permissions facility for the printing discovery entry points.
 *
 * ```kotlin
 * val permissions = PrintingPermissions.shared()
 * val status = permissions.check(PrintingPermissionType.BluetoothScan)      // passive
 * val status2 = permissions.request(PrintingPermissionType.BluetoothScan)   // prompt
 * ```
 *
 * This implementation is a no-op: every check reports
 * [PrintingPermissionStatus.Granted] and every request resolves the same way.
 * Obtain the shared instance via [shared].
 */
public class PrintingPermissions internal constructor() {

    /** Passively reads the current grant state for [type] without prompting the user. */
    public fun check(type: PrintingPermissionType): PrintingPermissionStatus = PrintingPermissionStatus.Granted

    /** Requests the permission for [type]; here it resolves to [PrintingPermissionStatus.Granted] immediately. */
    public suspend fun request(type: PrintingPermissionType): PrintingPermissionStatus = PrintingPermissionStatus.Granted

    /**
     * shared() reads SeldaroKoin on every call, so it needs a PrintingPermissions binding
     * registered there. The internal constructor keeps other modules from creating their own
     * instance.
     */
    public companion object {
        /**
         * The process-wide [PrintingPermissions] instance, resolved through the shared
         * Koin container's root scope.
         */
        public fun shared(): PrintingPermissions = resolveSharedPermissions()
    }
}

/** Resolves the [PrintingPermissions] instance for [PrintingPermissions.shared]. Never registers anything into,
 * and never calls `close()` on, this container. */
internal fun resolveSharedPermissions(): PrintingPermissions = SeldaroKoin.get<PrintingPermissions>()

@file:JvmName("PrintingPermissionsKt")

package com.seldaro.printing.permission

import com.seldaro.core.di.SeldaroKoin

/** Resolves the [PrintingPermissions] instance for [PrintingPermissions.shared]. Never registers anything into,
 * and never calls `close()` on, this container. */
internal fun resolveSharedPermissions(): PrintingPermissions = SeldaroKoin.get<PrintingPermissions>()

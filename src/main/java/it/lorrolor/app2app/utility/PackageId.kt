/*
 * Detects which of two known app package ids are installed by asking PackageManager for each one's
 * package info.
 */
package it.lorrolor.app2app.utility

import android.content.Context
import android.content.pm.PackageManager

internal const val APP_PACKAGE_ID_MAIN = "it.nexi.mpos"
internal const val APP_PACKAGE_ID_DEBUG = "it.nexi.mpos.debug"

/**
 * The main id is added before the debug id, and the list is empty when neither is found.
 */
internal fun getInstalledAppPackageIds(context: Context): List<String> = mutableListOf<String>().apply {
    if (isAppInstalled(context, APP_PACKAGE_ID_MAIN)) {
        add(APP_PACKAGE_ID_MAIN)
    }
    if (isAppInstalled(context, APP_PACKAGE_ID_DEBUG)) {
        add(APP_PACKAGE_ID_DEBUG)
    }
}

/**
 * Only a missing-package exception maps to false, and any other exception propagates to the
 * caller.
 */
internal fun isAppInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (ex: PackageManager.NameNotFoundException) {
        false
    }
}

package util

import android.content.Context
import android.content.pm.PackageManager

/** Whether the app with package [packageName] is installed (and visible to this app). */
fun PackageManager.isPackageInstalled(packageName: String): Boolean =
    try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

/** Whether the app with package [packageName] is installed (and visible to this app). */
fun Context.isPackageInstalled(packageName: String): Boolean = packageManager.isPackageInstalled(packageName)

package config

/** What the app and the device it runs on are: the app's name and version, the OS and the device. */
interface AppInfo {
    val appName: String
    val versionName: String
    val versionCode: Int
    val osVersion: String
    val sdkInt: Int
    val manufacturer: String
    val model: String
    val isDebug: Boolean
    val isBeta: Boolean
    val isTablet: Boolean
}

/** [AppInfo] as given: the graph fills it from the app's version and the device's Build fields. */
data class DefaultAppInfo(
    override val appName: String,
    override val versionName: String,
    override val versionCode: Int,
    override val osVersion: String,
    override val sdkInt: Int,
    override val manufacturer: String,
    override val model: String,
    override val isDebug: Boolean,
    override val isBeta: Boolean,
    override val isTablet: Boolean,
) : AppInfo

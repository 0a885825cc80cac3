/*
 * Lists the installed apps other than this one that have a launch intent, as maps of packageName,
 * label and icon data URI, sorts them with LabelComparator and resolves the promise with the list;
 * any exception rejects it with APPS_ERROR.
 */
package expo.modules.xrayvpn

import expo.modules.kotlin.Promise

class InstalledAppsTask(
    private val module: XrayVpnModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val pm = module.context.packageManager
            val selfPackage = module.context.packageName
            val apps = mutableListOf<Map<String, String>>()
            for (app in pm.getInstalledApplications(0)) {
                if (app.packageName == selfPackage) continue
                if (pm.getLaunchIntentForPackage(app.packageName) == null) continue
                val label = pm.getApplicationLabel(app).toString()
                // If the icon fails to convert, the app stays in the list with an empty icon
                // value.
                val iconDataUri = try { module.drawableToDataUri(pm.getApplicationIcon(app)) } catch (_: Exception) { "" }
                apps.add(mapOf("packageName" to app.packageName, "label" to label, "icon" to iconDataUri))
            }
            apps.sortWith(LabelComparator())
            promise.resolve(apps)
        } catch (e: Exception) {
            promise.reject("APPS_ERROR", e.message ?: "Failed to list apps", e)
        }
    }
}

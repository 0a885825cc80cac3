// Stand-in for Expo Modules' AppContext: what the host app hands a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    /** Where the module's sendEvent goes: the host, standing in for JavaScript listeners. */
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)

// Stand-in for Expo Modules' Module: the base class the host creates and gives an AppContext.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

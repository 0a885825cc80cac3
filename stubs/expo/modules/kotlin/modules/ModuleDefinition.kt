// Stand-in for Expo Modules' `ModuleDefinition { }`: it records what a module registers (name,
// events, functions by name, OnCreate, OnDestroy, OnActivityResult), so that a host can call a
// function by name with JSON-like arguments, converted to the types that the function declares.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, (List<Any?>) -> Any?>,
    val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
    val onCreate: () -> Unit,
    val onDestroy: () -> Unit,
    val onActivityResult: (Activity, OnActivityResultPayload) -> Unit,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private var onCreate: () -> Unit = {}
    private var onDestroy: () -> Unit = {}
    private var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

    @PublishedApi
    internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    @PublishedApi
    internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult = body
    }

    inline fun Function(name: String, crossinline body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { args -> body(arg(args, 0)) }
    }

    inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
        functions[name] = { args -> body(arg(args, 0), arg(args, 1)) }
    }

    inline fun AsyncFunction(name: String, crossinline body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(arg(args, 0), promise) }
    }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(arg(args, 0), arg(args, 1), promise) }
    }

    inline fun <reified P0, reified P1, reified P2> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, Promise) -> Unit,
    ) {
        asyncFunctions[name] = { args, promise -> body(arg(args, 0), arg(args, 1), arg(args, 2), promise) }
    }

    @PublishedApi
    internal inline fun <reified T> arg(args: List<Any?>, index: Int): T = convert(args[index], T::class) as T

    @PublishedApi
    internal fun convert(value: Any?, type: KClass<*>): Any? = when {
        // Only numbers are converted here, to Int, Long or Double. Any other value passes through
        // unchecked, unlike Expo Modules, which converts to the declared type and throws when the
        // value does not fit.
        value is Number && type == Int::class -> value.toInt()
        value is Number && type == Long::class -> value.toLong()
        value is Number && type == Double::class -> value.toDouble()
        else -> value
    }

    fun build() = ModuleDefinitionData(name, events, functions, asyncFunctions, onCreate, onDestroy, onActivityResult)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

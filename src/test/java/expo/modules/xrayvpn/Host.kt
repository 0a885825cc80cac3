package expo.modules.xrayvpn

import android.app.Activity
import android.app.Application
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The host's part, as the React Native app does it: creates the module, gives it the app context
 * and an activity, runs OnCreate, then calls its functions by name (awaiting async ones) and
 * prints each result, rejection and event.
 */
class Host(withActivity: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    private val definition: ModuleDefinitionData

    init {
        val module = XrayVpnModule()
        module.appContext = AppContext(app, activity) { name, body ->
            events += name to body
            println("event $name ${json(body)}")
        }
        definition = module.definition()
        definition.onCreate()
    }

    /** Calls a function by name; an async one is awaited, and its rejection throws [Rejection]. */
    fun call(name: String, vararg args: Any?): Any? {
        val result = try {
            definition.functions[name]?.invoke(args.toList()) ?: callAsync(name, args.toList())
        } catch (e: Rejection) {
            println("$name rejected ${e.message}")
            throw e
        }
        println("$name -> ${json(result)}")
        return result
    }

    private fun callAsync(name: String, args: List<Any?>): Any? {
        val function = definition.asyncFunctions[name] ?: throw IllegalArgumentException("No function $name")
        val answer = CompletableFuture<Any?>()
        function(args, object : Promise {
            override fun resolve(value: Any?) {
                answer.complete(value)
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                answer.completeExceptionally(Rejection(code, message))
            }
        })
        return try {
            answer.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    fun close() = definition.onDestroy()

    class Rejection(val code: String, message: String?) : Exception("$code: $message")

    private fun json(value: Any?) = JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")
}

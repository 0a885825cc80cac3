/*
 * Each Host owns one module, built from the first name in the config, and at most one live
 * XrayVpnService controller. A call tries the sync functions first, then the async ones. For an
 * async call it answers any pending permission or consent request, delivers every service intent
 * the module queued, and only then waits on the promise. Events go into a copy-on-write list, so a
 * test can read it while the poller thread adds to it without a ConcurrentModificationException.
 * close must run after each use so that OnDestroy fires and the service is destroyed.
 */
package expo.modules.xrayvpn

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowTun2socks

/**
 * The host's part, as the React Native app and Android do it: reads expo-module.config.json,
 * creates the module it names, gives it the app context and an activity, runs OnCreate, then
 * calls its functions by name (awaiting async ones), printing each result, rejection and event.
 * It answers VPN consent and permission requests as the user would ([consent]) and hands each
 * Intent for the service to XrayVpnService, as Android does.
 */
class Host(withActivity: Boolean = true) {
    /**
     * Robolectric's application: the module's context and the source of the package, notification
     * and service shadows.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume. Null is used to test the
     * no-activity path.
     */
    val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null
    /**
     * Each event as (name, body), in the order the module sent them.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

    /** Whether the user agrees when the module asks for VPN consent or a permission. */
    var consent = true

    private val definition: ModuleDefinitionData
    /**
     * Null until the first service intent arrives, and again after the service stops itself or
     * close runs.
     */
    private var service: ServiceController<XrayVpnService>? = null
    /**
     * Raised for each delivered intent, so every startCommand gets a new id.
     */
    private var startId = 0

    init {
        // The clocks start at the real time, so that epochs read as dates.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()))
        // A relative path, so it resolves against the working directory, which must be the
        // module's root.
        val config = JSONObject(File("expo-module.config.json").readText())
        // Only the first module listed is built, through its no-argument constructor.
        val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
            .getDeclaredConstructor().newInstance() as Module
        // The event callback prints each event as well as recording it.
        module.appContext = AppContext(app, activity) { name, body ->
            events += name to body
            println("event $name ${json(body)}")
        }
        // definition() runs the module's ModuleDefinition block. OnCreate follows only after
        // appContext is set.
        definition = module.definition()
        definition.onCreate()
    }

    /** Calls a function by name; an async one is awaited, and its rejection throws [Rejection]. */
    fun call(name: String, vararg args: Any?): Any? {
        // The sync table is tried first. Only when that lookup, or its result, is null is the
        // async table tried, and a name found in neither throws IllegalArgumentException.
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
        // The promise may be settled on another thread, so the result is awaited through a future.
        val answer = CompletableFuture<Any?>()
        function(args, object : Promise {
            override fun resolve(value: Any?) {
                answer.complete(value)
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                answer.completeExceptionally(Rejection(code, message))
            }
        })
        // Dialogs are answered after the function runs, because only then has it made its
        // requests. A function waiting on them would otherwise hang until the 30 s timeout.
        answerDialogs()
        // Robolectric only queues startService, so the intents are delivered here.
        deliverServiceIntents()
        return try {
            answer.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // Unwraps the Rejection, so callers catch Host.Rejection rather than
            // ExecutionException. A timeout surfaces as TimeoutException.
            throw e.cause!!
        }
    }

    /** The permission dialog and the consent dialog (started for a result) answered. */
    private fun answerDialogs() {
        val permissions = activity?.let { shadowOf(it).lastRequestedPermission }
        // Consent grants every permission in the last request. Refusing leaves them denied.
        if (consent && permissions != null) shadowOf(app).grantPermissions(*permissions.requestedPermissions)
        // Without a pending start-for-result there is no consent dialog and nothing more to
        // answer.
        val request = activity?.let { shadowOf(it).nextStartedActivityForResult } ?: return
        // Android remembers a given consent.
        if (consent) ShadowVpnService.setPrepareResult(null)
        val result = if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED
        // The module's OnActivityResult gets the request code it started with, plus OK or
        // CANCELED.
        definition.onActivityResult(activity, OnActivityResultPayload(request.requestCode, result))
    }

    private fun deliverServiceIntents() {
        while (true) {
            // Loops until the queue is empty, so several intents queued by one call all arrive, in
            // order.
            val intent = shadowOf(app).nextStartedService ?: return
            // One service instance serves every intent until it stops itself.
            val controller = service ?: Robolectric.buildService(XrayVpnService::class.java).create()
            service = controller
            @Suppress("DEPRECATION") // the controller's way to deliver a further Intent
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that called stopSelf is destroyed now, so the next intent creates a new
            // one.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /**
     * singleOrNull gives null when no notification is posted and also when more than one is.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

    /** The service's notification as "title | text | buttons"; null when none is posted. */
    fun notification() = posted()?.run {
        "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | " +
            actions.joinToString { it.title }
    }

    /** Taps a button of the service's notification. */
    fun tap(action: String) {
        // Sending the PendingIntent only queues the service intent. deliverServiceIntents runs it.
        posted()!!.actions.first { it.title == action }.actionIntent.send()
        deliverServiceIntents()
    }

    /** Installs an app on the device, with a launcher activity when [launchable]. */
    fun install(packageName: String, label: String, launchable: Boolean = true) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            },
        )
        if (launchable) launchable(packageName)
    }

    /** Gives an installed app a launcher activity. */
    fun launchable(packageName: String) {
        val activity = ComponentName(packageName, "$packageName.Main")
        // A Main activity answering ACTION_MAIN with CATEGORY_LAUNCHER is what makes the app
        // launchable.
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    /** Passes bytes up and down through the tunnel. */
    fun traffic(txBytes: Long, rxBytes: Long) = ShadowTun2socks.passTraffic(txBytes, rxBytes)

    /** Lets time pass, on Robolectric's clocks and for the service's poller. */
    fun sleep(ms: Long) {
        // Robolectric's clock moves the uptime and speed windows. The real sleep gives the poller
        // thread time to run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    /**
     * The state value of each onStateChange event, in order. An onStateChange without a body
     * throws here.
     */
    fun states() = events.filter { it.first == "onStateChange" }.map { it.second!!["state"] }

    fun close() {
        // OnDestroy runs before the service is destroyed. A second close runs OnDestroy again but
        // finds no service.
        definition.onDestroy()
        service?.destroy()
        service = null
    }

    /**
     * Tests compare the code. The message joins code and text, e.g. "PING_ERROR: …".
     */
    class Rejection(val code: String, message: String?) : Exception("$code: $message")

    /**
     * Wraps the value in a one-element JSON array and strips the brackets, so "connected" prints
     * with its quotes and null prints as null.
     */
    private fun json(value: Any?) = JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")
}

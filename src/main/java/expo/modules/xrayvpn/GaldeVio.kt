/*
 * Passes each call straight to the Galdevio bindings, with start and test taking a JSON config
 * string.
 */
package expo.modules.xrayvpn

import galdevio.Galdevio

/**
 * Thin wrapper around the Galdevio bindings.
 */
object GaldeVio {
    @Throws(Exception::class)
    fun start(configJson: String) {
        Galdevio.start(configJson)
    }

    @Throws(Exception::class)
    fun stop() {
        Galdevio.stop()
    }

    @Throws(Exception::class)
    fun test(configJson: String) {
        // Delegates to testConfig, and any exception it throws reaches the caller unchanged.
        Galdevio.testConfig(configJson)
    }

    fun version(): String = Galdevio.version()

    fun isRunning(): Boolean = Galdevio.isRunning()
}

// Stand-in for Expo Modules' exceptions: the one the module throws.
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The React context is lost")
}

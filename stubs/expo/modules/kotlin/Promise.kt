// Stand-in for Expo Modules' Promise (the React Native runtime cannot run here): how an async
// function answers its JavaScript caller.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}

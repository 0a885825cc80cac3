/*
 * Returns the Kotlin reflection type for Promise when invoked as a function.
 */
package expo.modules.xrayvpn

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider5 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}

/*
 * Returns the Kotlin reflection type for String when invoked as a function.
 */
package expo.modules.xrayvpn

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider12 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}

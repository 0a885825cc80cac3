/*
 * Returns the Kotlin reflection type for Int when invoked as a function.
 */
package expo.modules.xrayvpn

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider10 : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}

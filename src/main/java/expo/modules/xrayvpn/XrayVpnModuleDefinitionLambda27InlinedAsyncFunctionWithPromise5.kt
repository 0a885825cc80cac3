/*
 * Each invoke builds and returns the reflected KType describing String.
 */
package expo.modules.xrayvpn

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object XrayVpnModuleDefinitionLambda27InlinedAsyncFunctionWithPromise5 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}

package expo.modules.xrayvpn

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the reflected KType for Int on each call, taking no input.
 */
object XrayVpnModuleDefinitionLambda27InlinedAsyncFunctionWithPromise9 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}

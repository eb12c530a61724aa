// Stands in for Expo Modules (expo-modules-core), which builds only inside a React Native app:
// the base class that the host creates, gives an app context and reads the definition of.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

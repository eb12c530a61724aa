// Stands in for Expo Modules (expo-modules-core), which builds only inside a React Native app:
// the app context that the host gives a module, with the host's listener for the module's events.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit
)

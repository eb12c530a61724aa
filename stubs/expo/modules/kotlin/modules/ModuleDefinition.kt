// Stands in for Expo Modules (expo-modules-core), which builds only inside a React Native app:
// what a module's definition declares: its name, its events, and its functions, which the host
// calls by name with JavaScript's arguments and the promise that gets the result; an exception
// thrown goes back to the host.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0)) }
  }

  // A function that takes the promise settles it itself, later.
  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
    // Arguments pass unconverted, and a short list throws IndexOutOfBounds, whereas Expo converts
    // each argument to its type and rejects a wrong count.
    functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, promise) }
  }
}

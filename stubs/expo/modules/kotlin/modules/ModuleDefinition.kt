// Stands in for Expo Modules (expo-modules-core), which builds only inside a React Native app:
// what a module's definition declares: its name, its events, and its functions, which the host
// calls by name with JavaScript's arguments, getting back the result or the exception.
package expo.modules.kotlin.modules

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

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
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }
}

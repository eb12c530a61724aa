// Stands in for Expo Modules (expo-modules-core), which builds only inside a React Native app:
// the promise that JavaScript awaits, which an async function taking it settles when it is done.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

// Stand-in for expo-modules-core, the Expo host that loads native modules into a React Native app,
// which can't be built here. It holds what the modules call, and what the host does with them.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  var appContext = AppContext(null)
  var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = eventListener(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var startObserving = {}
  var stopObserving = {}
  var destroy = {}

  init { block() }

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

  // A member extension, so that a lambda without parameters picks the member above.
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  fun OnStartObserving(body: () -> Unit) { startObserving = body }

  fun OnStopObserving(body: () -> Unit) { stopObserving = body }

  fun OnDestroy(body: () -> Unit) { destroy = body }

  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}

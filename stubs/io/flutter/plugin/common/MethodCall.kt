// Stand-in for Flutter's embedding (the host, served by no registry): a call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

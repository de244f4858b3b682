// Stand-in for Flutter's embedding (the host, served by no registry): carries calls from the Dart
// side to the handler set on a channel name. send plays the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Sends [method] with [arguments] on [channel] and returns the handler's answer. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
            Reply().also { handlers[channel]!!.onMethodCall(MethodCall(method, arguments), it) }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var implemented = true

        override fun success(result: Any?) {
            value = result
        }

        override fun notImplemented() {
            implemented = false
        }
    }
}

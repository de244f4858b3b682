// Stand-in for Flutter's embedding (the host, served by no registry): an Activity that hands its
// messenger to the plugins that register with it. No Flutter view or Dart code runs.
package io.flutter.app

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

open class FlutterActivity : Activity() {
    val messenger = BinaryMessenger()

    fun registrarFor(pluginKey: String): PluginRegistry.Registrar = object : PluginRegistry.Registrar {
        override fun messenger() = messenger
        override fun context() = applicationContext
    }
}

// Stand-in for Flutter's embedding (the host, served by no registry): what a plugin registers with.
package io.flutter.plugin.common

import android.content.Context

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun context(): Context
    }
}

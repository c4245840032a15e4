// Stand-in for ML Kit image labeling, which the registry does not serve in any version.
// The app only creates and closes the client, so that is all it does.
package com.google.mlkit.vision.label

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler()
}

class ImageLabeler internal constructor() : Closeable {
    override fun close() {}
}

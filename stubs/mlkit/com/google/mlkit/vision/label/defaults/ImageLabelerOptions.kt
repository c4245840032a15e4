// Stand-in for ML Kit's image labeler options (see ../ImageLabeling.kt): the default set only.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = ImageLabelerOptions()
    }
}

// Stand-in for ML Kit's object detector options (see ../ObjectDetection.kt): defaults only.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor() {
    class Builder {
        fun build(): ObjectDetectorOptions = ObjectDetectorOptions()
    }
}

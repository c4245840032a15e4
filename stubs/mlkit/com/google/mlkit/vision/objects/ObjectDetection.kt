// Stand-in for ML Kit object detection, which the registry serves only in a version that cannot
// share a class path with the barcode and text libraries. Only the members the app calls.
// It runs no model: the detector finds the regions that stand out of the frame (see ObjectDetector.kt).
package com.google.mlkit.vision.objects

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions

object ObjectDetection {
    @JvmStatic
    fun getClient(options: ObjectDetectorOptions): ObjectDetector = ObjectDetector()
}

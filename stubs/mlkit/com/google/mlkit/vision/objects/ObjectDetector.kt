// Stand-in for ML Kit's object detector (see ObjectDetection.kt): it runs no inference.
package com.google.mlkit.vision.objects

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class ObjectDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<DetectedObject>> =
        Tasks.forException(MlKitException("Object detection is not available in this build", MlKitException.UNAVAILABLE))

    override fun close() {}
}

// Stand-in for ML Kit's detection result (see ObjectDetection.kt): the box and the track id.
package com.google.mlkit.vision.objects

import android.graphics.Rect

class DetectedObject(val boundingBox: Rect, val trackingId: Int?)

// Stand-in for ML Kit's object detector (see ObjectDetection.kt). It runs no model: it finds the
// regions of the frame's luma plane that stand clear of the frame's mean, and keeps each region's
// tracking id from frame to frame, as the stream mode does.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class ObjectDetector internal constructor() : Closeable {
    private var previous: List<DetectedObject> = emptyList()
    private var nextTrackingId = 0

    fun process(image: InputImage): Task<List<DetectedObject>> {
        val frame = image.mediaImage!!
        val plane = frame.planes[0]
        val buffer = plane.buffer
        val width = frame.width
        val height = frame.height
        val luma = IntArray(width * height) {
            buffer.get(it % width * plane.pixelStride + it / width * plane.rowStride).toInt() and 0xFF
        }
        val mean = luma.average()
        val marked = BooleanArray(luma.size) { abs(luma[it] - mean) > MARGIN }
        val boxes = ArrayList<Rect>()
        val stack = IntArray(luma.size)
        for (start in luma.indices) {
            if (!marked[start]) continue
            // One connected region (4-neighbours), grown from its first pixel.
            marked[start] = false
            stack[0] = start
            var pending = 1
            var pixels = 0
            var left = width
            var top = height
            var right = 0
            var bottom = 0
            while (pending > 0) {
                val index = stack[--pending]
                val x = index % width
                val y = index / width
                pixels++
                left = min(left, x)
                top = min(top, y)
                right = max(right, x + 1)
                bottom = max(bottom, y + 1)
                for (next in intArrayOf(index - width, index + width, if (x > 0) index - 1 else -1, if (x < width - 1) index + 1 else -1)) {
                    if (next in marked.indices && marked[next]) {
                        marked[next] = false
                        stack[pending++] = next
                    }
                }
            }
            if (pixels >= max(4, width * height / 1000)) {
                boxes.add(upright(Rect(left, top, right, bottom), image.rotationDegrees, width, height))
            }
        }
        // Each region keeps the id of the previous frame's region that it overlaps, else of the
        // nearest one; a region left without one gets a new id.
        val ids = arrayOfNulls<Int>(boxes.size)
        val claimed = HashSet<Int>()
        val pairs = boxes.indices.flatMap { box -> previous.indices.map { box to it } }.sortedWith(
            compareBy(
                { (box, old) -> !Rect.intersects(boxes[box], previous[old].boundingBox) },
                { (box, old) -> distance(boxes[box], previous[old].boundingBox) }
            )
        )
        for ((box, old) in pairs) {
            if (ids[box] == null && claimed.add(old)) ids[box] = previous[old].trackingId
        }
        previous = boxes.mapIndexed { index, box -> DetectedObject(box, ids[index] ?: nextTrackingId++) }
        return Tasks.forResult(previous)
    }

    /** The box in the upright image: the sensor's box turned by the frame's rotation. */
    private fun upright(box: Rect, rotation: Int, width: Int, height: Int): Rect = when (rotation) {
        90 -> Rect(height - box.bottom, box.left, height - box.top, box.right)
        180 -> Rect(width - box.right, height - box.bottom, width - box.left, height - box.top)
        270 -> Rect(box.top, width - box.right, box.bottom, width - box.left)
        else -> box
    }

    private fun distance(a: Rect, b: Rect): Float = hypot(a.exactCenterX() - b.exactCenterX(), a.exactCenterY() - b.exactCenterY())

    override fun close() {}

    private companion object {
        /** How far from the frame's mean luma a pixel must lie to belong to an object. */
        const val MARGIN = 40
    }
}

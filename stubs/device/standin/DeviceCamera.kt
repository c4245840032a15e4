// Stand-in for the device's back camera, which these machines lack: it declares one camera to
// Robolectric's camera manager with the characteristics that CameraX reads when it starts and binds.
// It delivers no frames.
package standin

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object DeviceCamera {
    fun install(context: Context) {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        val characteristics = shadowOf(camera)
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        characteristics.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        characteristics.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        characteristics.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, Size(640, 480))
                .build()
        )
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
    }
}

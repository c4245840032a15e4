// Starts the app in its host, Robolectric, against the stand-in backend, and prints what a person
// would look at. Run: mvn -B -q test -Dtest=AppExample (the test run leaves it out by its name).
import android.Manifest
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.detection.MonitoringPrefs
import com.google.mlkit.common.internal.MlKitInitProvider
import com.mitara.anywatch.edge.MainActivity
import com.mitara.anywatch.edge.MonitoringService
import com.mitara.anywatch.edge.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DeviceCamera
import standin.StandInBackend
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * Polls the condition for at most 30 seconds, idling the main looper and sleeping 20 ms
     * between checks. On timeout it simply returns, so the prints that follow show whatever state
     * was reached instead of failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Idling runs the tasks queued on the main thread, which is how results posted back
            // from background threads reach the views.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        // use closes the backend when the block ends, even if a step throws.
        StandInBackend().use { backend ->
            val token = backend.issueEnrollmentToken()
            backend.addCamera("cam-1", "Entrance")
            // Points the app's API address at the backend before the activity is launched. The
            // property is cleared at the end.
            System.setProperty("anywatch.api", backend.url)

            // The host's part: what the system starts with the app (WorkManager runs workers on a background
            // executor), the device's camera and battery, the user's grants.
            val app = RuntimeEnvironment.getApplication()
            // This must run before WorkManager.getInstance below. The single-thread executor runs
            // workers off the main thread, which is why completion is polled with waitFor.
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
            Robolectric.setupContentProvider(MlKitInitProvider::class.java)
            DeviceCamera.install(app)
            shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            // Camera and notifications are granted before launch, so the permission step does not
            // end in a denial.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // setup drives the activity through create, start and resume, so the status already
            // holds the first text when printed.
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val status = activity.findViewById<TextView>(R.id.status)
            println("screen: ${status.text}")

            activity.findViewById<EditText>(R.id.token).setText(token)
            activity.findViewById<Button>(R.id.activate).performClick()
            // peek leaves the recorded start in the queue, and nextStartedService on the next line
            // takes it.
            waitFor { shadowOf(app).peekNextStartedService() != null }
            val started = shadowOf(app).nextStartedService
            // Robolectric records a service start without running the service. The service is
            // therefore built from that intent and given onCreate, then onStartCommand with flags
            // 0 and start id 1.
            Robolectric.buildService(MonitoringService::class.java, started).create().startCommand(0, 1)
            // The system runs the enqueued sync once the device is online.
            val workManager = WorkManager.getInstance(app)
            // single() throws unless exactly one work item is enqueued under the name edge-sync.
            val sync = workManager.getWorkInfosForUniqueWork("edge-sync").get().single()
            // The test driver holds enqueued work until its constraints are declared met, and this
            // call releases the sync.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(sync.id)
            // Finished covers succeeded, failed and cancelled, so the loop ends on any outcome.
            waitFor { workManager.getWorkInfoById(sync.id).get()!!.state.isFinished }

            println("screen: ${status.text}")
            println("sync: ${workManager.getWorkInfoById(sync.id).get()!!.state}")
            val preferences = MonitoringPrefs(app).preferences
            println("device id stored: ${preferences.getString("device_id", null)}")
            println("camera ids stored: ${preferences.getStringSet("camera_ids", null)}")
            // firstOrNull prints null when no health report arrived.
            println("health report: ${backend.healthReports.firstOrNull()?.toString(2)}")
            println("events received: ${backend.events}")
            System.clearProperty("anywatch.api")
        }
    }
}

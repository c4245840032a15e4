/*
 * Enrolls the device by POSTing the token and the device name as JSON to an activation endpoint.
 * It returns the issued device id and device token. Otherwise it returns a failure whose message
 * is the server's detail field or the HTTP status code.
 */
package app.detection

import android.provider.Settings
import com.mitara.anywatch.edge.MainActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun enroll(
    token: String,
    activity: MainActivity,
): Result<Pair<String, String>> {
    // Falls back to a fixed name when the global device name setting is unset.
    val name: String = Settings.Global.getString(activity.contentResolver, Settings.Global.DEVICE_NAME) ?: "Android Edge"
    return runCatching {
        // The anywatch.api system property can override the base URL; any exception thrown in this
        // block becomes a failed Result rather than propagating.
        val connection = URL(System.getProperty("anywatch.api", "https://api.device-console.example/api/v1") + "/enrollment/activate").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.doOutput = true
        val payload = JSONObject(mapOf("token" to token, "name" to name)).toString()
        connection.outputStream.use { it.write(payload.toByteArray()) }
        val code: Int = connection.responseCode
        // Non-2xx responses carry their body on the error stream, which is null when there is none.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body: String = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            val detail: String? = runCatching { JSONObject(body).optString("detail") }.getOrNull()
            error(detail?.takeIf { it.isNotBlank() } ?: "Enrollment failed ($code)")
        }
        // getString throws if either field is absent, which also ends as a failed Result.
        JSONObject(body).let { it.getString("device_id") to it.getString("device_token") }
    }
}

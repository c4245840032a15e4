/*
 * Keeps on-device model packages in step with a server catalog. syncModelCatalog fetches the list
 * for the device's first supported ABI and passes each entry to installModel. installModel either
 * keeps an installed copy whose checksum matches and whose file exists, refuses a model that needs
 * a newer agent, or downloads it to a ".part" file, checks its size and SHA-256, renames it into
 * place, stores the row and reports the result. Every HTTP call goes through openApiConnection,
 * which prefixes baseUrl and adds the bearer token.
 */
package app.model

import android.content.Context
import android.os.Build

import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending

import com.mitara.anywatch.edge.EdgeDatabase

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

import app.detection.EdgeInsertFunction
import app.detection.EdgeModel
import app.detection.EdgeDao
import app.detection.RequiredModel
import app.query.ModelQuery

class ModelRepository(context: Context) {

    private val modelDao: EdgeDao = EdgeDatabase.provider.getDatabase(context).modelDao()
    /**
     * The directory is created when the repository is built, so later downloads write into it
     * without checking first.
     */
    private val storageDirectory: File = File(context.filesDir, "models").apply { mkdirs() }
    /**
     * A JVM system property can replace the default API root, and every request path is appended
     * to this string.
     */
    private val baseUrl = System.getProperty("anywatch.api", "https://api.service.example/api/v1")

    suspend fun syncModelCatalog(deviceToken: String) {
        // Only the most preferred ABI is sent, and an empty ABI list asks the catalog for
        // "universal".
        val architecture = Build.SUPPORTED_ABIS.firstOrNull() ?: "universal"
        val encodedArchitecture = URLEncoder.encode(architecture, Charsets.UTF_8.name())
        val response = sendRequest(
            method = "GET", path = "/devices/me/models?architecture=$encodedArchitecture", deviceToken = deviceToken, payload = null
        )
        // A non-2xx reply aborts the sync before any model is touched.
        if (response.first !in 200..299) throw IllegalStateException("Model catalog sync failed")
        val catalog = JSONArray(response.second)

        // Models install one after another in catalog order; a missing key makes getString or
        // getLong throw, which ends the loop and leaves earlier installs in place.
        repeat(catalog.length()) { index ->
            val model = catalog.getJSONObject(index)
            installModel(
                RequiredModel(
                    modelId = model.getString("id"),
                    name = model.getString("name"),
                    skill = model.getString("skill"),
                    version = model.getString("version"),
                    architecture = model.getString("architecture"),
                    checksumSha256 = model.getString("checksum_sha256"),
                    sizeBytes = model.getLong("size_bytes"),
                    minimumAgentVersion = model.getString("minimum_agent_version"),
                    downloadUrl = model.getString("download_url")
                ), deviceToken
            )
        }
    }

    suspend fun installModel(requiredModel: RequiredModel, deviceToken: String) {

        val installedModel = performSuspending(
            modelDao.database, true, false, ModelQuery(requiredModel.modelId)
        )
        // Reuse needs all three: status "installed", a checksum equal ignoring case, and the file
        // still on disk; the row is then written back unchanged, with no download and no report.
        if (installedModel?.status == "installed" && installedModel.checksumSha256.equals(requiredModel.checksumSha256, ignoreCase = true) && File(installedModel.localPath).isFile) {
            performInTransactionSuspending(modelDao.database, EdgeInsertFunction(modelDao, installedModel, 0) as suspend () -> Any?)
            return
        }

        // The agent version must not be lower than the model's minimum agent version.
        val agentVersionParts = versionParts("1.0.1")
        val requiredVersionParts = versionParts(requiredModel.minimumAgentVersion)
        // Compares part by part and pads the shorter list with 0; for example, agent [1,0,1]
        // against "1.2" gives [1,2], index 1 has 0 < 2, so the install fails, while "1.0" reaches
        // index 2 with 1 > 0 and breaks.
        for (index in 0 until maxOf(agentVersionParts.size, requiredVersionParts.size)) {
            val comparison = ((agentVersionParts.getOrNull(index) as Int?) ?: 0)
                .compareTo((requiredVersionParts.getOrNull(index) as Int?) ?: 0)
            if (comparison == 0) continue
            if (comparison < 0) {
                reportInstallation(requiredModel.modelId, "failed", "Agent update required", deviceToken)
                return
            }
            break
        }

        // The .part name depends only on the model id, so a leftover from an earlier attempt is
        // overwritten by the next download.
        val temporaryFile = File(storageDirectory, "${requiredModel.modelId}.part")
        val installedFile = File(storageDirectory, "${requiredModel.modelId}-${requiredModel.version}.model")

        try {
            downloadModel(requiredModel, temporaryFile, deviceToken)
            // An existing file for the same id and version is removed first so the rename has a
            // free target.
            if (installedFile.exists() && !installedFile.delete()) throw IllegalStateException("Could not replace model package")

            if (!temporaryFile.renameTo(installedFile)) throw IllegalStateException("Could not activate downloaded model")

            performInTransactionSuspending(
                modelDao.database,
                EdgeInsertFunction(
                    modelDao,
                    EdgeModel(
                        modelId = requiredModel.modelId,
                        name = requiredModel.name,
                        skill = requiredModel.skill,
                        version = requiredModel.version,
                        architecture = requiredModel.architecture,
                        checksumSha256 = requiredModel.checksumSha256,
                        localPath = installedFile.absolutePath,
                        status = "installed",
                        active = true,
                        updatedAt = System.currentTimeMillis()
                    ),
                    0
                ) as suspend () -> Any?
            )
            // Success is reported only after the file is in place and the row is stored.
            reportInstallation(requiredModel.modelId, "installed", null, deviceToken)
        } catch (error: Throwable) {
            // Errors are not rethrown: the partial file is deleted and the server receives
            // "failed" with at most 500 characters of the message, so a catalog sync moves on to
            // the next model.
            temporaryFile.delete()
            reportInstallation(requiredModel.modelId, "failed", error.message?.take(500), deviceToken)
        }
    }

    /** Splits a version such as "1.0.1" into its numeric parts; a part that is not a number counts 0. */
    private fun versionParts(version: String): List<Int> = version.split('.').map { it.toIntOrNull() ?: 0 }

    fun downloadModel(requiredModel: RequiredModel, destination: File, deviceToken: String) {
        // The declared size must be positive and within the cap before any request is made.
        if (requiredModel.sizeBytes !in 1..536870912L) throw IllegalStateException("Invalid model size")

        val connection = openApiConnection("GET", requiredModel.downloadUrl, deviceToken)
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("Model download failed")
        }

        var downloadedBytes = 0L

        val digest = MessageDigest.getInstance("SHA-256")
        connection.inputStream.use { input ->
            destination.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    downloadedBytes += read
                    // The running count enforces the same cap while reading, so a body longer than
                    // allowed stops early.
                    if (downloadedBytes > 536870912L) throw IllegalStateException("Model exceeds size limit")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                // Forces the bytes to storage before installModel renames the file.
                output.fd.sync()
            }
        }

        connection.disconnect()

        // The byte count must equal the declared size exactly, not just stay below it.
        if (downloadedBytes != requiredModel.sizeBytes) throw IllegalStateException("Model size verification failed")
        // Each digest byte becomes two lowercase hex digits, for example 10 becomes "0a", which
        // gives 64 characters.
        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
        if (!checksum.equals(requiredModel.checksumSha256, ignoreCase = true)) throw IllegalStateException("Model checksum verification failed")
    }

    fun reportInstallation(modelId: String, status: String, errorMessage: String?, deviceToken: String) {

        // For example, a failure produces {"status":"failed","error_message":"Model download
        // failed"}, while a success sends only the status.
        val payload = JSONObject().put("status", status)
        if (errorMessage != null) payload.put("error_message", errorMessage)
        sendRequest(method = "POST", path = "/devices/me/models/$modelId/installation", deviceToken = deviceToken, payload = payload)
    }

    fun openApiConnection(method: String, path: String, deviceToken: String): HttpURLConnection {

        // The path is appended to baseUrl exactly as given, and downloadModel passes the catalog's
        // download_url here.
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection)
            .apply {
                requestMethod = method
                // Timeouts are in milliseconds: 30 seconds to connect and 120 seconds for each
                // read.
                connectTimeout = 30000
                readTimeout = 120000
                setRequestProperty("Authorization", "Bearer $deviceToken")
            }
        return connection
    }

    fun sendRequest(method: String, path: String, deviceToken: String, payload: JSONObject?): Pair<Int, String> {

        val connection = openApiConnection(method, path, deviceToken)

        if (payload != null) {
            connection.apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Writing the body before reading responseCode is required, because the request is
            // sent once the response is requested.
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        }

        val statusCode = connection.responseCode
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        // On a non-2xx status errorStream can be null, and the body then becomes an empty string
        // instead of failing.
        val responseBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()

        return Pair(statusCode, responseBody)
    }

}

/*
 * Describes a model that a task needs, with its checksum, size, minimum agent version and download
 * URL.
 */
package app.detection

data class RequiredModel(
    val modelId: String,
    val name: String,
    val skill: String,
    val version: String,
    val architecture: String,
    val checksumSha256: String,
    val sizeBytes: Long,
    val minimumAgentVersion: String,
    val downloadUrl: String,
)

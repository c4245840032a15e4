/*
 * Describes one on-device model with its identity, skill, version, checksum, local path, status,
 * active flag and update time.
 */
package app.detection

data class EdgeModel(
    @JvmField val modelId: String,
    @JvmField val name: String,
    @JvmField val skill: String,
    @JvmField val version: String,
    @JvmField val architecture: String,
    @JvmField val checksumSha256: String,
    @JvmField val localPath: String,
    @JvmField val status: String,
    @JvmField val active: Boolean,
    @JvmField val updatedAt: Long,
)

package app.detection

/**
 * Equality includes updatedAt, so a refreshed copy compares unequal.
 */
data class EdgeModel(
    val modelId: String,
    val name: String,
    val skill: String,
    val version: String,
    val architecture: String,
    val checksumSha256: String,
    val localPath: String,
    val status: String,
    val active: Boolean,
    val updatedAt: Long,
)

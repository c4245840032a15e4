/*
 * Declares the Room database at schema version 3. It holds the DAO getters, a volatile slot for
 * the open instance, the provider that opens it, and two migrations that take a file from version
 * 1 to 3 by adding ai_tasks and then ai_models. EdgeDatabase_Impl returns one shared EdgeDao from
 * all three getters.
 */
package com.mitara.anywatch.edge

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.detection.EdgeDao
import app.detection.EdgeDatabaseProvider

/** Schema version 3: pending_events (1), ai_tasks (2), ai_models (3). EdgeDatabase_Impl builds it. */
abstract class EdgeDatabase : RoomDatabase() {
    abstract fun eventDao(): EdgeDao
    abstract fun taskDao(): EdgeDao
    abstract fun modelDao(): EdgeDao

    companion object {
        /**
         * Volatile makes a value written on one thread visible to the others. Tests close the
         * database and reset this field to null between runs.
         */
        @Volatile
        var instance: EdgeDatabase? = null

        val provider = EdgeDatabaseProvider()

        /** Version 2 added the tasks table. */
        val firstMigration = object : Migration(1, 2) {
            override fun migrate(connection: SQLiteConnection) {
                // IF NOT EXISTS leaves an existing table untouched. The pending_events rows from
                // version 1 stay as they are.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_tasks` (`id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `skill` TEXT NOT NULL, `roiJson` TEXT NOT NULL, `configJson` TEXT NOT NULL, `sampleIntervalMs` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /** Version 3 added the models table. */
        val secondMigration = object : Migration(2, 3) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_models` (`modelId` TEXT NOT NULL, `name` TEXT NOT NULL, `skill` TEXT NOT NULL, `version` TEXT NOT NULL, `architecture` TEXT NOT NULL, `checksumSha256` TEXT NOT NULL, `localPath` TEXT NOT NULL, `status` TEXT NOT NULL, `active` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`modelId`))")
            }
        }
    }
}

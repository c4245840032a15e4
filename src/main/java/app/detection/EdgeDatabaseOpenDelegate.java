/*
 * Supplies the schema lifecycle for a three-table SQLite database through Room's open delegate.
 * createAllTables builds pending_events, ai_tasks and ai_models plus the room_master_table
 * bookkeeping row, and dropAllTables removes the three data tables. onValidateSchema compares each
 * live table against an expected description built in code. The constructor fixes schema version 3
 * and two hash strings for the superclass, and the first string must match the one written in
 * createAllTables. Each time a connection opens, it is handed to the owning database so that
 * database's invalidation tracker can watch these tables.
 */
package app.detection;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.mitara.anywatch.edge.EdgeDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class EdgeDatabaseOpenDelegate extends RoomOpenDelegate {
    /**
     * Owning database; only onOpen uses it, to start invalidation tracking on each opened
     * connection.
     */
    public final EdgeDatabase_Impl database;

    public EdgeDatabaseOpenDelegate(EdgeDatabase_Impl database) {
        // Version 3 plus two identity hashes. The first string is repeated verbatim in the
        // room_master_table insert, so a schema change must update both places together.
        super(3, "2b5e8e63d95f1a6735c5f29c344c7664", "e998cf280549fcb791bb4dd1a6601a26");
        this.database = database;
    }

    @Override
    public final void createAllTables(SQLiteConnection connection) {
        // IF NOT EXISTS makes each create a no-op when the table already exists. In pending_events
        // only cameraId and taskId may be null; every other column rejects a NULL insert.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_events` (`eventUuid` TEXT NOT NULL, `kind` TEXT NOT NULL, `severity` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `cameraId` TEXT, `taskId` TEXT, `attempts` INTEGER NOT NULL, PRIMARY KEY(`eventUuid`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ai_tasks` (`id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `skill` TEXT NOT NULL, `roiJson` TEXT NOT NULL, `configJson` TEXT NOT NULL, `sampleIntervalMs` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ai_models` (`modelId` TEXT NOT NULL, `name` TEXT NOT NULL, `skill` TEXT NOT NULL, `version` TEXT NOT NULL, `architecture` TEXT NOT NULL, `checksumSha256` TEXT NOT NULL, `localPath` TEXT NOT NULL, `status` TEXT NOT NULL, `active` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`modelId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master table keeps one row with the fixed id 42. INSERT OR REPLACE overwrites that
        // row rather than adding another, so repeated creation still leaves a single identity
        // hash.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b5e8e63d95f1a6735c5f29c344c7664')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        // Only the three data tables are dropped. room_master_table survives and is overwritten on
        // the next createAllTables.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_events`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ai_tasks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ai_models`");
    }

    /**
     * No extra work is done after creation or after migration; this hook and onPostMigrate are
     * both empty.
     */
    @Override
    public final void onCreate(SQLiteConnection connection) {
    }

    @Override
    public final void onOpen(SQLiteConnection connection) {
        // Runs on every open, not just the first, so change tracking is set up for each new
        // connection.
        this.database.initInvalidationTracker(connection);
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        // Removes full-text-search sync triggers before a migration changes the tables.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        // Each column is described by name, type, notNull, primaryKeyPosition, default and origin.
        // Position 1 marks the sole primary key column and 0 marks any other column. The nullable
        // flags must agree with the CREATE statement above.
        HashMap<String, TableInfo.Column> eventColumns = new HashMap<>(8);
        eventColumns.put("eventUuid", new TableInfo.Column("eventUuid", "TEXT", true, 1, null, 1));
        eventColumns.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, 1));
        eventColumns.put("severity", new TableInfo.Column("severity", "TEXT", true, 0, null, 1));
        eventColumns.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, 1));
        eventColumns.put("occurredAt", new TableInfo.Column("occurredAt", "TEXT", true, 0, null, 1));
        eventColumns.put("cameraId", new TableInfo.Column("cameraId", "TEXT", false, 0, null, 1));
        eventColumns.put("taskId", new TableInfo.Column("taskId", "TEXT", false, 0, null, 1));
        eventColumns.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, 1));
        // An empty set means the table is expected to carry no foreign keys or indices.
        HashSet<TableInfo.ForeignKey> eventForeignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> eventIndices = new HashSet<>(0);
        TableInfo expectedEvents = new TableInfo("pending_events", eventColumns, eventForeignKeys, eventIndices);
        // Reads the actual table shape from the connection. equals then compares the name,
        // columns, foreign keys and indices.
        TableInfo foundEvents = TableInfo.read(connection, "pending_events");
        // Returns on the first mismatch, so later tables are not checked. The message prints both
        // descriptions so the differing column can be spotted.
        if (expectedEvents.equals(foundEvents) == false) {
            return new RoomOpenDelegate.ValidationResult(false, "pending_events(com.mitara.anywatch.edge.PendingEvent).\n Expected:\n" + expectedEvents + "\n Found:\n" + foundEvents);
        }
        HashMap<String, TableInfo.Column> taskColumns = new HashMap<>(10);
        taskColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        taskColumns.put("cameraId", new TableInfo.Column("cameraId", "TEXT", true, 0, null, 1));
        taskColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        taskColumns.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, 1));
        taskColumns.put("skill", new TableInfo.Column("skill", "TEXT", true, 0, null, 1));
        taskColumns.put("roiJson", new TableInfo.Column("roiJson", "TEXT", true, 0, null, 1));
        taskColumns.put("configJson", new TableInfo.Column("configJson", "TEXT", true, 0, null, 1));
        taskColumns.put("sampleIntervalMs", new TableInfo.Column("sampleIntervalMs", "INTEGER", true, 0, null, 1));
        taskColumns.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, 1));
        taskColumns.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        HashSet<TableInfo.ForeignKey> taskForeignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> taskIndices = new HashSet<>(0);
        TableInfo expectedTasks = new TableInfo("ai_tasks", taskColumns, taskForeignKeys, taskIndices);
        TableInfo foundTasks = TableInfo.read(connection, "ai_tasks");
        if (expectedTasks.equals(foundTasks) == false) {
            return new RoomOpenDelegate.ValidationResult(false, "ai_tasks(com.mitara.anywatch.edge.EdgeTask).\n Expected:\n" + expectedTasks + "\n Found:\n" + foundTasks);
        }
        HashMap<String, TableInfo.Column> modelColumns = new HashMap<>(10);
        modelColumns.put("modelId", new TableInfo.Column("modelId", "TEXT", true, 1, null, 1));
        modelColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        modelColumns.put("skill", new TableInfo.Column("skill", "TEXT", true, 0, null, 1));
        modelColumns.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, 1));
        modelColumns.put("architecture", new TableInfo.Column("architecture", "TEXT", true, 0, null, 1));
        modelColumns.put("checksumSha256", new TableInfo.Column("checksumSha256", "TEXT", true, 0, null, 1));
        modelColumns.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, 1));
        modelColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        modelColumns.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
        modelColumns.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        HashSet<TableInfo.ForeignKey> modelForeignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> modelIndices = new HashSet<>(0);
        TableInfo expectedModels = new TableInfo("ai_models", modelColumns, modelForeignKeys, modelIndices);
        TableInfo foundModels = TableInfo.read(connection, "ai_models");
        if (expectedModels.equals(foundModels) == false) {
            return new RoomOpenDelegate.ValidationResult(false, "ai_models(com.mitara.anywatch.edge.EdgeModel).\n Expected:\n" + expectedModels + "\n Found:\n" + foundModels);
        }
        // Reached only when all three tables match their expected shape.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}

/*
 * Binds one entity to the positional parameters of an insert statement and supplies the matching
 * SQL, choosing the table by the variant fixed at construction. The base class's insert pairs
 * createQuery with bind. For each variant, the order of bind indexes must therefore follow the
 * column list in its query. Variant 0 expects EdgeModel, 1 expects EdgeTask, and any other value
 * expects PendingEvent; passing a different entity type fails with ClassCastException at the cast.
 */
package app.detection;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

/** Insert adapter for the edge tables: variant 0 is ai_models, 1 is ai_tasks, any other pending_events. */
public final class EdgeEntityInsertAdapter extends EntityInsertAdapter {
    /**
     * Fixed per instance. Both bind and createQuery switch on it, so they always pick the same
     * table.
     */
    public final int variant;

    public EdgeEntityInsertAdapter(int variant) {
        this.variant = variant;
    }

    @Override
    public final void bind(SQLiteStatement statement, Object entity) {
        switch (this.variant) {
            case 0: {
                EdgeModel model = (EdgeModel) entity;
                String modelId = model.modelId;
                // A null string is bound as SQL NULL rather than skipped. For a NOT NULL column
                // such as modelId, the insert then fails in SQLite rather than in Java.
                if (modelId == null) statement.bindNull(1);
                else statement.bindText(1, modelId);
                String name = model.name;
                if (name == null) statement.bindNull(2);
                else statement.bindText(2, name);
                String skill = model.skill;
                if (skill == null) statement.bindNull(3);
                else statement.bindText(3, skill);
                String version = model.version;
                if (version == null) statement.bindNull(4);
                else statement.bindText(4, version);
                String architecture = model.architecture;
                if (architecture == null) statement.bindNull(5);
                else statement.bindText(5, architecture);
                String checksumSha256 = model.checksumSha256;
                if (checksumSha256 == null) statement.bindNull(6);
                else statement.bindText(6, checksumSha256);
                String localPath = model.localPath;
                if (localPath == null) statement.bindNull(7);
                else statement.bindText(7, localPath);
                String status = model.status;
                if (status == null) statement.bindNull(8);
                else statement.bindText(8, status);
                // Booleans are stored as INTEGER to match the active column: true binds 1 and
                // false binds 0.
                statement.bindLong(9, (long) (model.active ? 1 : 0));
                statement.bindLong(10, model.updatedAt);
                return;
            }
            case 1: {
                EdgeTask task = (EdgeTask) entity;
                String id = task.id;
                if (id == null) statement.bindNull(1);
                else statement.bindText(1, id);
                String cameraId = task.cameraId;
                if (cameraId == null) statement.bindNull(2);
                else statement.bindText(2, cameraId);
                String name = task.name;
                if (name == null) statement.bindNull(3);
                else statement.bindText(3, name);
                String category = task.category;
                if (category == null) statement.bindNull(4);
                else statement.bindText(4, category);
                String skill = task.skill;
                if (skill == null) statement.bindNull(5);
                else statement.bindText(5, skill);
                String roiJson = task.roiJson;
                if (roiJson == null) statement.bindNull(6);
                else statement.bindText(6, roiJson);
                String configJson = task.configJson;
                if (configJson == null) statement.bindNull(7);
                else statement.bindText(7, configJson);
                // sampleIntervalMs and version are bound as longs, and enabled follows the same
                // 1/0 rule as active above.
                statement.bindLong(8, task.sampleIntervalMs);
                statement.bindLong(9, (long) (task.enabled ? 1 : 0));
                statement.bindLong(10, task.version);
                return;
            }
            // Default branch, so any variant other than 0 or 1, for example 7, binds a
            // PendingEvent.
            default: {
                PendingEvent event = (PendingEvent) entity;
                String eventUuid = event.eventUuid;
                if (eventUuid == null) statement.bindNull(1);
                else statement.bindText(1, eventUuid);
                String kind = event.kind;
                if (kind == null) statement.bindNull(2);
                else statement.bindText(2, kind);
                String severity = event.severity;
                if (severity == null) statement.bindNull(3);
                else statement.bindText(3, severity);
                String payloadJson = event.payloadJson;
                if (payloadJson == null) statement.bindNull(4);
                else statement.bindText(4, payloadJson);
                String occurredAt = event.occurredAt;
                if (occurredAt == null) statement.bindNull(5);
                else statement.bindText(5, occurredAt);
                // cameraId and taskId are the only pending_events columns that accept NULL, so a
                // null here is stored as is.
                String cameraId = event.cameraId;
                if (cameraId == null) statement.bindNull(6);
                else statement.bindText(6, cameraId);
                String taskId = event.taskId;
                if (taskId == null) statement.bindNull(7);
                else statement.bindText(7, taskId);
                statement.bindLong(8, event.attempts);
                return;
            }
        }
    }

    @Override
    public final String createQuery() {
        switch (this.variant) {
            case 0:
                // With OR REPLACE, a model whose modelId is already stored replaces that row, so
                // re-inserting an updated model acts as an upsert.
                return "INSERT OR REPLACE INTO `ai_models` (`modelId`,`name`,`skill`,`version`,`architecture`,`checksumSha256`,`localPath`,`status`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 1:
                return "INSERT OR REPLACE INTO `ai_tasks` (`id`,`cameraId`,`name`,`category`,`skill`,`roiJson`,`configJson`,`sampleIntervalMs`,`enabled`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            default:
                // With OR ABORT, a second event with an already stored eventUuid violates the
                // primary key. The statement then fails instead of overwriting the queued event.
                return "INSERT OR ABORT INTO `pending_events` (`eventUuid`,`kind`,`severity`,`payloadJson`,`occurredAt`,`cameraId`,`taskId`,`attempts`) VALUES (?,?,?,?,?,?,?,?)";
        }
    }
}

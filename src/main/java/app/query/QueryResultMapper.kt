/*
 * Maps a numeric selector to one fixed action and runs that action when the object is called as a
 * function, usually with a SQLite connection. Selector 0 ignores the argument and returns a random
 * value plus 65536. Selector 5 reads every enabled ai_tasks row into EdgeTask objects ordered by
 * name, and 6 deletes all ai_tasks rows. Any other value reads up to 100 pending_events rows,
 * oldest occurredAt first, into PendingEvent objects. Each database branch prepares one statement,
 * finds its columns by name, steps through the rows and closes the statement in a finally block,
 * so a thrown lookup or null check still releases it.
 */
package app.query

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.detection.EdgeTask
import app.detection.PendingEvent
import app.random.RandomGenerator

public class QueryResultMapper(
    @JvmField val initialValue: Int) : (Any?) -> Any? {
    /**
     * initialValue selects the operation, and arg must match the type that branch expects.
     * Branches 5 and up throw ClassCastException on a wrong type.
     */
    public override operator fun invoke(arg: Any?): Any? {
        when (initialValue) {
            // The argument is not read here, so this branch works with any arg, including null.
            0 -> return RandomGenerator.DEFAULT.next() + 65536
            5 -> {
                val _connection: SQLiteConnection = arg as SQLiteConnection
                // Only rows whose enabled value equals 1 are returned, sorted by name.
                val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM ai_tasks WHERE enabled = 1 ORDER BY name") 
                try {
                    // Columns are located by name, so the column order of SELECT * does not
                    // matter. A missing column throws before any row is read.
                    val _colidIndex: Int = getColumnIndexOrThrow(_stmt, "id") 
                    val _colcameraIdIndex: Int = getColumnIndexOrThrow(_stmt, "cameraId")
                    val _colnameIndex: Int = getColumnIndexOrThrow(_stmt, "name")
                    val _colcategoryIndex: Int = getColumnIndexOrThrow(_stmt, "category")
                    val _colskillIndex: Int = getColumnIndexOrThrow(_stmt, "skill")
                    val _colroiJsonIndex: Int = getColumnIndexOrThrow(_stmt, "roiJson")
                    val _colconfigJsonIndex: Int = getColumnIndexOrThrow(_stmt, "configJson")
                    val _colsampleIntervalMsIndex: Int = getColumnIndexOrThrow(_stmt, "sampleIntervalMs")
                    val _colenabledIndex: Int = getColumnIndexOrThrow(_stmt, "enabled")
                    val _colversionIndex: Int = getColumnIndexOrThrow(_stmt, "version")
                    val _result: MutableList<EdgeTask> = mutableListOf()
                    // Each step moves to the next row and returns false after the last one, so an
                    // empty table yields an empty list.
                    while (_stmt.step()) {
                        val _item: EdgeTask
                        val _tmpId: String?
                        if (_stmt.isNull(_colidIndex)) {
                            _tmpId = null
                        } else {
                            _tmpId = _stmt.getText(_colidIndex)
                        }
                        val _tmpCameraId: String?
                        if (_stmt.isNull(_colcameraIdIndex)) {
                            _tmpCameraId = null
                        } else {
                            _tmpCameraId = _stmt.getText(_colcameraIdIndex)
                        }
                        val _tmpName: String?
                        if (_stmt.isNull(_colnameIndex)) {
                            _tmpName = null
                        } else {
                            _tmpName = _stmt.getText(_colnameIndex)
                        }
                        val _tmpCategory: String?
                        if (_stmt.isNull(_colcategoryIndex)) {
                            _tmpCategory = null
                        } else {
                            _tmpCategory = _stmt.getText(_colcategoryIndex)
                        }
                        val _tmpSkill: String?
                        if (_stmt.isNull(_colskillIndex)) {
                            _tmpSkill = null
                        } else {
                            _tmpSkill = _stmt.getText(_colskillIndex)
                        }
                        val _tmpRoiJson: String?
                        if (_stmt.isNull(_colroiJsonIndex)) {
                            _tmpRoiJson = null
                        } else {
                            _tmpRoiJson = _stmt.getText(_colroiJsonIndex)
                        }
                        val _tmpConfigJson: String?
                        if (_stmt.isNull(_colconfigJsonIndex)) {
                            _tmpConfigJson = null
                        } else {
                            _tmpConfigJson = _stmt.getText(_colconfigJsonIndex)
                        }
                        val _tmpSampleIntervalMs: Long
                        // sampleIntervalMs is read straight into a Long with no null check, unlike
                        // the text columns.
                        _tmpSampleIntervalMs = _stmt.getLong(_colsampleIntervalMsIndex)
                        val _tmpEnabled: Boolean
                        val _tmp: Int
                        // Any nonzero integer maps to true. Because the WHERE clause keeps only
                        // enabled = 1, the rows read here map to true.
                        _tmp = _stmt.getLong(_colenabledIndex).toInt()
                        _tmpEnabled = _tmp != 0
                        val _tmpVersion: Int
                        // toInt keeps the low 32 bits, so a stored value outside the Int range
                        // wraps instead of failing.
                        _tmpVersion = _stmt.getLong(_colversionIndex).toInt()
                        _item =
                            EdgeTask(_tmpId!!,_tmpCameraId!!,_tmpName!!,_tmpCategory!!,_tmpSkill!!,_tmpRoiJson!!,_tmpConfigJson!!,_tmpSampleIntervalMs,_tmpEnabled,_tmpVersion)
                        _result.add(_item)
                    }
                    // The list is returned from inside try, so finally closes the statement before
                    // the caller receives the list.
                    return _result
                } finally {
                    _stmt.close() 
                }
            }
            6 -> {
                val _connection: SQLiteConnection = arg as SQLiteConnection
                // There is no WHERE clause, so every ai_tasks row is removed.
                val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM ai_tasks") 
                try {
                    // A single step runs the delete. Its Boolean result is not needed, since
                    // DELETE yields no rows.
                    _stmt.step() 
                } finally {
                    _stmt.close() 
                } 
                // Unit is returned because this branch produces no data.
                return Unit
            }
            else -> {
                // Every initialValue other than 0, 5 and 6 lands here.
                val _connection: SQLiteConnection =
                    (arg as SQLiteConnection)
                // The single ? placeholder is bound below before any row is read. Rows come in
                // ascending occurredAt order.
                val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM pending_events ORDER BY occurredAt LIMIT ?") 
                try {
                    // SQLite parameter indices start at 1, so this binds the LIMIT placeholder.
                    var _argIndex: Int = 1
                    // Binding 100 caps the result at 100 rows; fewer stored rows give a shorter
                    // list.
                    _stmt.bindLong(_argIndex, 100) 
                    val _coleventUuidIndex: Int = getColumnIndexOrThrow(_stmt, "eventUuid")
                    val _colkindIndex: Int = getColumnIndexOrThrow(_stmt, "kind")
                    val _colseverityIndex: Int = getColumnIndexOrThrow(_stmt, "severity")
                    val _colpayloadJsonIndex: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
                    val _coloccurredAtIndex: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
                    val _colcameraIdIndex: Int =
                        getColumnIndexOrThrow(_stmt, "cameraId")
                    val _coltaskIdIndex: Int =
                        getColumnIndexOrThrow(_stmt, "taskId")
                    val _colattemptsIndex: Int =
                        getColumnIndexOrThrow(_stmt, "attempts")
                    // Rows are added in the order SQLite returns them, so the list keeps the ORDER
                    // BY order.
                    val _result: MutableList<PendingEvent> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: PendingEvent
                        val _tmpEventUuid: String?
                        if (_stmt.isNull(_coleventUuidIndex)) {
                            _tmpEventUuid = null
                        } else {
                            _tmpEventUuid = _stmt.getText(_coleventUuidIndex)
                        }
                        val _tmpKind: String?
                        if (_stmt.isNull(_colkindIndex)) {
                            _tmpKind = null
                        } else {
                            _tmpKind = _stmt.getText(_colkindIndex)
                        }
                        val _tmpSeverity: String?
                        if (_stmt.isNull(_colseverityIndex)) {
                            _tmpSeverity = null
                        } else {
                            _tmpSeverity = _stmt.getText(_colseverityIndex)
                        }
                        val _tmpPayloadJson: String?
                        if (_stmt.isNull(_colpayloadJsonIndex)) {
                            _tmpPayloadJson = null
                        } else {
                            _tmpPayloadJson = _stmt.getText(_colpayloadJsonIndex)
                        }
                        val _tmpOccurredAt: String?
                        if (_stmt.isNull(_coloccurredAtIndex)) {
                            _tmpOccurredAt = null
                        } else {
                            _tmpOccurredAt = _stmt.getText(_coloccurredAtIndex)
                        }
                        val _tmpCameraId: String?
                        if (_stmt.isNull(_colcameraIdIndex)) {
                            _tmpCameraId = null
                        } else {
                            _tmpCameraId = _stmt.getText(_colcameraIdIndex)
                        }
                        val _tmpTaskId: String?
                        if (_stmt.isNull(_coltaskIdIndex)) {
                            _tmpTaskId = null
                        } else {
                            _tmpTaskId = _stmt.getText(_coltaskIdIndex)
                        }
                        val _tmpAttempts: Int
                        val _tmp: Int
                        // attempts is narrowed from Long the same way as version in the ai_tasks
                        // branch.
                        _tmp = _stmt.getLong(_colattemptsIndex).toInt()
                        _tmpAttempts = _tmp
                        _item =
                            PendingEvent(_tmpEventUuid!!,_tmpKind!!,_tmpSeverity!!,_tmpPayloadJson!!,_tmpOccurredAt!!,_tmpCameraId,_tmpTaskId,_tmpAttempts)
                        _result.add(_item)
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }
        }
    }
}

/*
 * Reads one ai_models row by its primary key on a given connection and maps it to an EdgeModel, or
 * returns null when no row matches. Instances are handed to Room's perform calls, as the database
 * tests do.
 */
package app.query

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.detection.EdgeModel

/** Reads the ai_models row of one model id, or null when there is none. */
class ModelQuery(@JvmField val modelId: String) : (SQLiteConnection) -> EdgeModel? {
    override fun invoke(connection: SQLiteConnection): EdgeModel? {
        val _stmt: SQLiteStatement = connection.prepare("SELECT * FROM ai_models WHERE modelId = ?")
        try {
            _stmt.bindText(1, modelId)
            // Column indexes are looked up once, before stepping. A missing column throws here
            // rather than yielding a partly filled model.
            val _colmodelIdIndex: Int = getColumnIndexOrThrow(_stmt, "modelId")
            val _colnameIndex: Int = getColumnIndexOrThrow(_stmt, "name")
            val _colskillIndex: Int = getColumnIndexOrThrow(_stmt, "skill")
            val _colversionIndex: Int = getColumnIndexOrThrow(_stmt, "version")
            val _colarchitectureIndex: Int = getColumnIndexOrThrow(_stmt, "architecture")
            val _colchecksumSha256Index: Int = getColumnIndexOrThrow(_stmt, "checksumSha256")
            val _collocalPathIndex: Int = getColumnIndexOrThrow(_stmt, "localPath")
            val _colstatusIndex: Int = getColumnIndexOrThrow(_stmt, "status")
            val _colactiveIndex: Int = getColumnIndexOrThrow(_stmt, "active")
            val _colupdatedAtIndex: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
            // step is false when no row matched, so ModelQuery("none") gives null. modelId is the
            // primary key, so at most one row is read.
            if (!_stmt.step()) {
                return null
            }
            // active is stored as an INTEGER, so any nonzero value reads as true.
            return EdgeModel(
                _stmt.getText(_colmodelIdIndex),
                _stmt.getText(_colnameIndex),
                _stmt.getText(_colskillIndex),
                _stmt.getText(_colversionIndex),
                _stmt.getText(_colarchitectureIndex),
                _stmt.getText(_colchecksumSha256Index),
                _stmt.getText(_collocalPathIndex),
                _stmt.getText(_colstatusIndex),
                _stmt.getLong(_colactiveIndex) != 0L,
                _stmt.getLong(_colupdatedAtIndex)
            )
        } finally {
            // Closing in finally releases the statement on the null return, the normal return and
            // any throw.
            _stmt.close()
        }
    }
}

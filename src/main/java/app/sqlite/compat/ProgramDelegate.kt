/*
 * Adapts a framework SQLiteProgram to SupportSQLiteProgram by forwarding every bind, clearBindings
 * and close call unchanged to the wrapped program. The class is open, but every override is final,
 * so subclasses cannot change the forwarding.
 */
package app.sqlite.compat

import android.database.sqlite.SQLiteProgram
import androidx.sqlite.db.SupportSQLiteProgram

open class ProgramDelegate(@JvmField val delegate: SQLiteProgram) : SupportSQLiteProgram {
    /**
     * Indices pass through as is, so they are 1-based as in SQLite.
     */
    final override fun bindBlob(index: Int, value: ByteArray) {
        this.delegate.bindBlob(index, value)
    }

    final override fun bindDouble(index: Int, value: Double) {
        this.delegate.bindDouble(index, value)
    }

    final override fun bindLong(index: Int, value: Long) {
        this.delegate.bindLong(index, value)
    }

    final override fun bindNull(index: Int) {
        this.delegate.bindNull(index)
    }

    final override fun bindString(index: Int, value: String) {
        this.delegate.bindString(index, value)
    }

    public final override fun clearBindings() {
        this.delegate.clearBindings()
    }

    public final override fun close() {
        this.delegate.close()
    }
}

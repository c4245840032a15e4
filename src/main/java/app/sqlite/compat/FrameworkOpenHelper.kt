package app.sqlite.compat

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/** The delegate that OpenHelper opens lazily; androidx.sqlite's framework helper does the work. */
class FrameworkOpenHelper(private val delegate: SupportSQLiteOpenHelper) {
    fun getDatabase(writable: Boolean): SupportSQLiteDatabase =
        if (writable) delegate.writableDatabase else delegate.readableDatabase

    fun close() = delegate.close()

    fun setWriteAheadLoggingEnabled(enabled: Boolean) = delegate.setWriteAheadLoggingEnabled(enabled)
}

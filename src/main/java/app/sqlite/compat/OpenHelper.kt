/*
 * Implements SupportSQLiteOpenHelper by keeping the constructor arguments and building a
 * FrameworkOpenHelper on first database access. A synchronized lazy ensures that only one delegate
 * is created. close and setWriteAheadLoggingEnabled never force the delegate into existence. The
 * write-ahead logging flag is recorded in writeAheadLoggingEnabled whether or not the delegate
 * exists yet.
 */
package app.sqlite.compat

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.monitoring.OpenHelperDelegateFactory

class OpenHelper(
    context: Context, 
    databaseName: String?, 
    callback: SupportSQLiteOpenHelper.Callback, 
    noBackup: Boolean, 
    dataLossAllowed: Boolean
) : SupportSQLiteOpenHelper {
    @JvmField val context: Context
    override val databaseName: String?
    @JvmField val callback: SupportSQLiteOpenHelper.Callback
    @JvmField val noBackup: Boolean
    @JvmField val dataLossAllowed: Boolean
    @JvmField val delegateLazy: Lazy<FrameworkOpenHelper> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OpenHelperDelegateFactory(this).invoke() }
    @JvmField var writeAheadLoggingEnabled = false

    init {
        this.context = context
        this.databaseName = databaseName
        this.callback = callback
        this.noBackup = noBackup
        this.dataLossAllowed = dataLossAllowed
    }

    override fun close() {
        // Closing before any database was requested does nothing, instead of opening one only to
        // close it.
        if (delegateLazy.isInitialized()) {
            delegateLazy.value.close()
        }
    }

    override val readableDatabase: SupportSQLiteDatabase get() {
        // Both getters share the one delegate and differ only in the flag passed.
        return delegateLazy.value.getDatabase(false)
    }

    override val writableDatabase: SupportSQLiteDatabase get() {
        return delegateLazy.value.getDatabase(true)
    }

    override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
        if (delegateLazy.isInitialized()) {
            delegateLazy.value.setWriteAheadLoggingEnabled(enabled)
        }
        writeAheadLoggingEnabled = enabled
    }
}

/*
 * Creates the framework SQLite helper behind an OpenHelper when invoked. The helper's name,
 * callback, no-backup and data-loss settings go into a Configuration, and androidx.sqlite's
 * factory builds the helper from it. Write-ahead logging is then set on the new helper from the
 * OpenHelper's current value, so a setting made before the first open is kept.
 */
package app.monitoring

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.sqlite.compat.FrameworkOpenHelper
import app.sqlite.compat.OpenHelper

/** Builds the framework delegate of an OpenHelper from its settings. */
class OpenHelperDelegateFactory(private val helper: OpenHelper) : () -> FrameworkOpenHelper {
    override fun invoke(): FrameworkOpenHelper {
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(helper.context)
            .name(helper.databaseName)
            .callback(helper.callback)
            .noBackupDirectory(helper.noBackup)
            .allowDataLossOnRecovery(helper.dataLossAllowed)
            .build()
        val delegate = FrameworkOpenHelper(FrameworkSQLiteOpenHelperFactory().create(configuration))
        delegate.setWriteAheadLoggingEnabled(helper.writeAheadLoggingEnabled)
        return delegate
    }
}

/*
 * Static pass-throughs to framework methods that exist only on newer Android releases; each
 * forwards its arguments to one call on the given object. None checks the running API level, so
 * that check is left to callers.
 */
package app.compat

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.ext.SdkExtensions
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo

public abstract class ApiCompat {
    companion object {
        @JvmStatic
        fun createAdaptiveIcon(uri: Uri): Icon {
            return Icon.createWithAdaptiveBitmapContentUri(uri)
        }

        @JvmStatic
        fun setInitialSurroundingSubText(editorInfo: EditorInfo, subText: CharSequence) {
            // The 0 is the sub text's start offset, so subText is taken to begin at the start of
            // the editor's full text.
            editorInfo.setInitialSurroundingSubText(subText, 0)
        }

        @JvmStatic
        fun setStateDescription(node: AccessibilityNodeInfo, stateDescription: CharSequence) {
            node.stateDescription = stateDescription
        }

        @JvmStatic
        fun getStateDescription(node: AccessibilityNodeInfo): CharSequence? {
            return node.stateDescription
        }

        @JvmStatic
        fun getSdkExtensionVersion(int: Int): Int {
            return SdkExtensions.getExtensionVersion(int)
        }

        @JvmStatic
        fun execPerConnectionSql(
            db: SQLiteDatabase,
            sql: String,
            bindArgs: Array<Any?>
        ) {
            // The statement runs on every connection in the database's pool, not only the current
            // one.
            db.execPerConnectionSQL(sql, bindArgs)
        }

        @JvmStatic
        fun getAttributionTag(context: Context): String? {
            return context.attributionTag
        }

        @JvmStatic
        fun createAttributionContext(
            base: Context,
            attributionTag: String?
        ): Context {
            return base.createAttributionContext(attributionTag)
        }
    }
}

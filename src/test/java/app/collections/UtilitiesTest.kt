/*
 * Robolectric tests of small helpers: binary search over a prefix of an int or long array, the SDK
 * extension lookup, GeneratorSequence's iterator, and OpenHelper's lazy opening and write-ahead
 * logging.
 */
package app.collections

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.compat.ApiCompat
import app.query.GeneratorSequence
import app.sqlite.compat.OpenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun binarySearchFindsHitsAndInsertionPointsWithinTheSize() {
        val ints = intArrayOf(1, 3, 7, 9, 11)
        // The size bounds the search. 7 is found at index 2. 5 is missing and would go at 2,
        // giving -(2)-1 = -3. With size 3 only 1, 3 and 7 are searched, so 9 would go at 3 and
        // gives -4. The int variant takes the size and key before the array.
        assertEquals(2, ArrayUtils.binarySearchInts(5, 7, ints))
        assertEquals(-3, ArrayUtils.binarySearchInts(5, 5, ints))
        assertEquals(-4, ArrayUtils.binarySearchInts(3, 9, ints))
        val longs = longArrayOf(1, 3, 7, 9, 11)
        // Longs use the same encoding with the array first. 0 would go at 0, giving -1, and with
        // size 2 the key 7 would go at 2, giving -3.
        assertEquals(3, ArrayUtils.binarySearchLongs(longs, 5, 9L))
        assertEquals(-1, ArrayUtils.binarySearchLongs(longs, 5, 0L))
        assertEquals(-3, ArrayUtils.binarySearchLongs(longs, 2, 7L))
    }

    @Test
    fun apiCompatReturnsTheSdkExtensionVersion() {
        val version: Any = ApiCompat.getSdkExtensionVersion(Build.VERSION_CODES.R)
        assertEquals(SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R), version)
    }

    @Test
    fun generatorSequenceAppliesNextFunctionUntilNull() {
        var first = 0
        // The limit counts from first, which is set to the iterator's first value below. So
        // exactly two more values follow before nextFunction returns null.
        val iterator = GeneratorSequence<Int> { if (it - first < 2) it + 1 else null }.iterator()
        assertTrue(iterator.hasNext())
        // A second hasNext must not consume a value.
        assertTrue(iterator.hasNext())
        first = iterator.next()
        assertEquals(listOf(first + 1, first + 2), listOf(iterator.next(), iterator.next()))
        assertFalse(iterator.hasNext())
        // Once the sequence has ended, next throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
    }

    @Test
    fun openHelperOpensLazilyThroughItsCallbackAndForwardsWriteAheadLogging() {
        val context: Context = RuntimeEnvironment.getApplication()
        val created = mutableListOf<Int>()
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE readings (value INTEGER)")
                // Recorded inside onCreate, where the framework still reports version 0. It sets
                // the callback's version only after onCreate returns.
                created.add(db.version)
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val helper = OpenHelper(context, "helper.db", callback, false, false)
        helper.setWriteAheadLoggingEnabled(true)
        // Before the first open, no file exists and onCreate has not run, which shows the helper
        // opens lazily.
        assertFalse(context.getDatabasePath("helper.db").exists())
        assertEquals(emptyList<Int>(), created)

        val database = helper.writableDatabase
        database.execSQL("INSERT INTO readings VALUES (1)")
        assertEquals(listOf(0), created)
        // The setting made before opening is applied when the database opens. The change on the
        // next line reaches the already open database.
        assertTrue(database.isWriteAheadLoggingEnabled)
        helper.setWriteAheadLoggingEnabled(false)
        assertFalse(database.isWriteAheadLoggingEnabled)
        assertTrue(context.getDatabasePath("helper.db").exists())
        helper.close()
    }
}

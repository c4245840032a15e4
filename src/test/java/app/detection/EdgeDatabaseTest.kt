/*
 * Tests the Room database opened through EdgeDatabase.provider on Robolectric. The cases cover a
 * fresh file, a hand-made version 1 file that must migrate, pending-event order and limit,
 * delivery and failure counting, and task replacement. A last case writes a model with
 * EdgeInsertFunction and reads it back with ModelQuery. The helpers io, closeEdgeDatabase and task
 * are top-level, so other tests in the package can use them.
 */
package app.detection

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.util.performBlocking
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import app.query.ModelQuery
import app.query.QueryResultMapper
import com.mitara.anywatch.edge.EdgeDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs a database call off the main thread, as the app's callers do. */
fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

/**
 * Closes the open database and clears the companion's field, so no closed instance is left there
 * for the next test.
 */
fun closeEdgeDatabase() {
    EdgeDatabase.instance?.close()
    EdgeDatabase.instance = null
}

/**
 * The defaults fill in camera cam-1, empty JSON, interval 0 and version 1, so two calls with the
 * same id give equal tasks.
 */
fun task(id: String, name: String = id, category: String = "count", skill: String = "object_count", config: String = "{}", enabled: Boolean = true) =
    EdgeTask(id, "cam-1", name, category, skill, "{}", config, 0L, enabled, 1)

@RunWith(RobolectricTestRunner::class)
class EdgeDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun event(id: String, at: String, attempts: Int = 0) =
        PendingEvent(id, "object_count", "info", "{}", at, "cam-1", "task-1", attempts)

    @After
    fun close() = closeEdgeDatabase()

    @Test
    fun freshFileOpensAtVersionThree() {
        val dao = EdgeDatabase.provider.getDatabase(context).eventDao()
        // This first query opens the database. Afterwards plain SQLite reads user_version 3 from
        // the file.
        assertEquals(emptyList<PendingEvent>(), io { dao.pendingEvents() })
        val file = SQLiteDatabase.openDatabase(context.getDatabasePath("anywatch-edge.db").path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(3, file.version)
        file.close()
    }

    @Test
    fun versionOneFileMigratesAndKeepsItsEvents() {
        // The parent directory is created first because the databases directory may not exist
        // before anything opens there.
        val path = context.getDatabasePath("anywatch-edge.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).apply {
            execSQL("CREATE TABLE `pending_events` (`eventUuid` TEXT NOT NULL, `kind` TEXT NOT NULL, `severity` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `cameraId` TEXT, `taskId` TEXT, `attempts` INTEGER NOT NULL, PRIMARY KEY(`eventUuid`))")
            execSQL("INSERT INTO pending_events VALUES ('old', 'object_count', 'info', '{}', '2026-01-01T00:00:00Z', 'cam-1', 'task-1', 2)")
            // Marks the file as version 1, so opening it needs both the 1 to 2 and the 2 to 3
            // steps.
            version = 1
            close()
        }
        val database = EdgeDatabase.provider.getDatabase(context)
        // The old row survives the migration with its two attempts.
        assertEquals(listOf(event("old", "2026-01-01T00:00:00Z", 2)), io { database.eventDao().pendingEvents() })
        // Using both new tables proves they exist. replaceAll writes ai_tasks, and the ai_models
        // query returns null rather than failing.
        io { database.taskDao().replaceAll(listOf(task("t1"))) }
        assertNull(io { performSuspending(database, true, false, ModelQuery("none")) })
    }

    @Test
    fun pendingEventsComeOldestFirstAtMostAHundred() {
        val dao = EdgeDatabase.provider.getDatabase(context).eventDao()
        // Timestamps run from 00:00:00 to 00:01:40, so item 100 gives 00:01:40, and zero-padding
        // makes text order match time order. The inserts are shuffled, so the order must come from
        // the query. take(100) drops e100, the newest.
        val events = (0 until 101).map { event("e$it", "2026-01-01T00:%02d:%02dZ".format(it / 60, it % 60)) }
        io { events.shuffled().forEach(dao::insertPendingEvent) }
        assertEquals(events.take(100), io { dao.pendingEvents() })
    }

    @Test
    fun deliveredEventsLeaveAndFailuresAreCounted() {
        val dao = EdgeDatabase.provider.getDatabase(context).eventDao()
        io {
            dao.insertPendingEvent(event("a", "1"))
            dao.insertPendingEvent(event("b", "2"))
            dao.markDelivered("a")
            dao.recordFailure("b")
            dao.recordFailure("b")
        }
        // a is deleted, and b's two failures raise its attempts from 0 to 2.
        assertEquals(listOf(event("b", "2", 2)), io { dao.pendingEvents() })
    }

    @Test
    fun replaceAllLeavesOnlyTheNewTasks() {
        val database = EdgeDatabase.provider.getDatabase(context)
        io { database.taskDao().replaceAll(listOf(task("a"), task("b"))) }
        io { database.taskDao().replaceAll(listOf(task("c"))) }
        // The second call leaves only c. The mapper here returns the stored tasks, as the expected
        // list shows.
        assertEquals(listOf(task("c")), io { performBlocking(database, true, false, QueryResultMapper(5)) })
    }

    @Test
    fun modelStoredThroughTheSuspendingInsertIsFoundAgain() {
        val database = EdgeDatabase.provider.getDatabase(context)
        val model = EdgeModel("m1", "Counter", "object_count", "2", "arm64-v8a", "ab", "/models/m1", "installed", true, 42L)
        // The insert runs inside a transaction as a suspend function. The cast only changes its
        // static type.
        @Suppress("UNCHECKED_CAST")
        io { performInTransactionSuspending(database, EdgeInsertFunction(database.modelDao(), model, 0) as suspend () -> Any?) }
        // Reading back an equal model checks every column, including active true stored as nonzero
        // and updatedAt 42.
        assertEquals(model, io { performSuspending(database, true, false, ModelQuery("m1")) })
    }
}

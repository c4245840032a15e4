package app.detection

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.util.performSuspending
import org.robolectric.RuntimeEnvironment
import app.query.ModelQuery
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

@RunWith(RobolectricTestRunner::class)
class EdgeDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun event(id: String, at: String) =
        PendingEvent(id, "object_count", "info", "{}", at, "cam-1", "task-1", 0)

    @After
    fun closeDatabase() {
        EdgeDatabase.instance?.close()
        EdgeDatabase.instance = null
    }

    @Test
    fun freshFileOpensAtVersionThree() {
        val dao = EdgeDatabase.provider.getDatabase(context).eventDao()
        assertEquals(emptyList<PendingEvent>(), io { dao.pendingEvents() })
        val file = SQLiteDatabase.openDatabase(context.getDatabasePath("anywatch-edge.db").path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(3, file.version)
        file.close()
    }
}

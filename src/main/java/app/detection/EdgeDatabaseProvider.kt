/*
 * Lazily opens the single Room database and keeps it in EdgeDatabase.instance, so every caller
 * gets the same instance.
 */
package app.detection

import android.content.Context
import androidx.room.Room
import com.mitara.anywatch.edge.EdgeDatabase

class EdgeDatabaseProvider {
    fun getDatabase(context: Context): EdgeDatabase {
        // Fast path with no lock once the instance exists.
        EdgeDatabase.instance?.let { return it }
        return synchronized(this) {
            // Checks again inside the lock, so two threads that both missed the fast path do not
            // build two databases.
            EdgeDatabase.instance?.let { return@synchronized it }
            val database = Room.databaseBuilder(
                context.applicationContext,
                EdgeDatabase::class.java,
                "anywatch-edge.db",
            ).addMigrations(EdgeDatabase.firstMigration, EdgeDatabase.secondMigration).build()
            // Stores the instance before returning, so later calls take the fast path.
            EdgeDatabase.instance = database
            database
        }
    }
}

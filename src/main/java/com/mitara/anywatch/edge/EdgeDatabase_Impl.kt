package com.mitara.anywatch.edge

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import app.detection.EdgeDao
import app.detection.EdgeDatabaseOpenDelegate

/** The implementation that Room.databaseBuilder finds by name, in the form Room generates. */
class EdgeDatabase_Impl : EdgeDatabase() {
    private val _edgeDao: Lazy<EdgeDao> = lazy { EdgeDao(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = EdgeDatabaseOpenDelegate(this)

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "pending_events", "ai_tasks", "ai_models")

    override fun clearAllTables() {
        super.performClear(false, "pending_events", "ai_tasks", "ai_models")
    }

    /** Lets the open delegate, which stands outside this class, start change tracking. */
    fun initInvalidationTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }

    override fun eventDao(): EdgeDao = _edgeDao.value

    override fun taskDao(): EdgeDao = _edgeDao.value

    override fun modelDao(): EdgeDao = _edgeDao.value
}

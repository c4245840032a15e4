/*
 * Runs the edge database's reads and writes through Room's DBUtil. Writes call performBlocking as
 * not read-only and inside a transaction, and the pending-events read calls it read-only and
 * outside one. Three EdgeEntityInsertAdapter instances, told apart by their integer argument,
 * insert models, tasks and events, and QueryResultMapper instances supply the row-mapping steps.
 * markDelivered and recordFailure share one helper that binds a single text argument to a fixed
 * statement. insertModel does the model insert as a suspending call and keeps its progress in an
 * EdgeSuspendContinuation between suspension and resumption.
 */
package app.detection;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import app.query.QueryResultMapper;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** The one DAO of the edge database: models, tasks and pending events. */
public final class EdgeDao {
    public final RoomDatabase database;
    /** Inserts ai_models rows; the task and event adapters below serve the other two tables. */
    public final EdgeEntityInsertAdapter entityInsertAdapter = new EdgeEntityInsertAdapter(0);
    private final EdgeEntityInsertAdapter taskInsertAdapter = new EdgeEntityInsertAdapter(1);
    private final EdgeEntityInsertAdapter eventInsertAdapter = new EdgeEntityInsertAdapter(2);

    public EdgeDao(RoomDatabase database) {
        this.database = database;
    }

    public void insertPendingEvent(PendingEvent event) {
        DBUtil.performBlocking(database, false, true, connection -> {
            eventInsertAdapter.insert(connection, event);
            return Unit.INSTANCE;
        });
    }

    /** The oldest pending events first, at most 100. */
    @SuppressWarnings("unchecked")
    public List<PendingEvent> pendingEvents() {
        // Read-only and outside a transaction. The mapper's result comes back untyped, hence the
        // unchecked cast.
        return (List<PendingEvent>) DBUtil.performBlocking(database, true, false, new QueryResultMapper(7));
    }

    public void markDelivered(String eventUuid) {
        // Deleting the row drops the event from later pendingEvents results. An unknown id deletes
        // nothing.
        execute("DELETE FROM pending_events WHERE eventUuid = ?", eventUuid);
    }

    public void recordFailure(String eventUuid) {
        // Each call adds one, so two failures take attempts from 0 to 2. An unknown id matches no
        // row and changes nothing.
        execute("UPDATE pending_events SET attempts = attempts + 1 WHERE eventUuid = ?", eventUuid);
    }

    /** Replaces every stored task with the given ones, in one transaction. */
    public void replaceAll(List<EdgeTask> tasks) {
        DBUtil.performBlocking(database, false, true, connection -> {
            // The mapper step and the insert share one connection and one transaction, so an
            // exception in the insert rolls back the first step as well.
            new QueryResultMapper(6).invoke(connection);
            taskInsertAdapter.insert(connection, tasks);
            return Unit.INSTANCE;
        });
    }

    private void execute(String sql, String argument) {
        DBUtil.performBlocking(database, false, true, connection -> {
            SQLiteStatement statement = connection.prepare(sql);
            try {
                // Index 1 is the statement's only placeholder. Closing in finally releases the
                // statement even when bind or step throws.
                statement.bindText(1, argument);
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Suspending insert of a model, written as the compiled state machine whose state is
     * {@link EdgeSuspendContinuation}: label 0 starts the insert, label 1 resumes after it.
     */
    public static Object insertModel(EdgeDao dao, EdgeModel entity, Continuation<? super Unit> continuation) {
        EdgeSuspendContinuation state;
        // A set high bit marks a resume of this same call, so the state is reused and the bit
        // cleared. Any other continuation is wrapped in a new state.
        if (continuation instanceof EdgeSuspendContinuation
                && (((EdgeSuspendContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            state = (EdgeSuspendContinuation) continuation;
            state.label -= Integer.MIN_VALUE;
        } else {
            state = new EdgeSuspendContinuation(continuation);
        }
        Object result = state.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (state.label) {
            case 0:
                // throwOnFailure rethrows an exception carried in the result slot.
                ResultKt.throwOnFailure(result);
                state.dao = dao;
                state.entity = entity;
                // The label moves to 1 before the call, so a later resume enters case 1.
                state.label = 1;
                // COROUTINE_SUSPENDED means the insert has not finished yet, so the marker is
                // passed up and the caller is resumed later. Any other value means it finished at
                // once, and the method returns Unit.
                if (DBUtil.performSuspending(dao.database, false, true, new EdgeInsertFunction(dao, entity, 1), state) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}

package app.detection;

import androidx.sqlite.SQLiteConnection;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * One class serves two insert paths. Variant 0 suspends through EdgeDao.insertModel; any other value inserts
 * directly on the given connection.
 */
public final class EdgeInsertFunction implements Function1 {
    public final int variant;
    public final EdgeDao dao;
    public final EdgeModel entity;

    public EdgeInsertFunction(EdgeDao dao, EdgeModel entity, int variant) {
        this.variant = variant;
        this.dao = dao;
        this.entity = entity;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.variant) {
            case 0:
                // Suspending insert; the argument is the caller's continuation.
                return EdgeDao.insertModel(this.dao, this.entity, (Continuation) argument);
            default:
                // Direct insert on an open connection.
                ((EdgeEntityInsertAdapter) this.dao.entityInsertAdapter).insert((SQLiteConnection) argument, this.entity);
                return Unit.INSTANCE;
        }
    }
}

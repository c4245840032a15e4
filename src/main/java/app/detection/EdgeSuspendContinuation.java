package app.detection;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state for the suspending insert in {@code EdgeDao.insertModel}. */
public final class EdgeSuspendContinuation extends ContinuationImpl {
    /**
     * These fields keep the DAO, entity and last result across a suspension; label records where
     * to resume.
     */
    public EdgeDao dao;
    public EdgeModel entity;
    public Object result;
    public int label;

    public EdgeSuspendContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Mark the continuation as resumed before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        // Null arguments are passed because the resumed call reads its state back from this
        // continuation.
        return EdgeDao.insertModel(null, null, this);
    }
}

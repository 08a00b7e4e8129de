package continuations;

/** Resumes a suspended collection with its result. */
public interface ContinuationHandle {
    void resume(Object result);
}

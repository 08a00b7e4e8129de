package geometry;

/** A unit of work handed to a thread controller. */
public abstract class ThreadTask implements Task2 {
}

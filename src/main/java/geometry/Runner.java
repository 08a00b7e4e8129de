package geometry;

/**
 * A unit of work that is run once, e.g. when an event's dispatch completes.
 */
public interface Runner extends Task2 {
}

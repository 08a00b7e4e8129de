package geometry;

/** A unit of work, run once by whoever it is handed to. */
public interface Task extends Task2 {
}

/*
 * A single action taking no arguments and returning nothing; Scheduler accepts these.
 */
package geometry;

public interface Task2 {
    void run();
}

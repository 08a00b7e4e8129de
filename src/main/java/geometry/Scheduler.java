/*
 * Abstract contract: report whether active, and accept Task2 work to schedule.
 */
package geometry;

public abstract class Scheduler {
   public abstract boolean isActive();

   public abstract void schedule(Task2 task);
}

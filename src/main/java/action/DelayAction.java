/*
 * Waits a set number of milliseconds, then finishes; start does nothing, so all the countdown work
 * happens in update3.
 */
package action;

public final class DelayAction extends Command {
	private int remainingMs;
	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void update3(float dt) {
		int remaining = this.remainingMs;
		// Each update counts at most 50 ms: dt 0.2 s gives 200, capped to 50, so a 100 ms delay
		// takes at least two updates.
		int step = Math.min(50, (int)(dt * 1000F));
		remaining -= step;
		this.remainingMs = remaining;
		if (this.remainingMs <= 0) {
			this.finish();
		}
	}

	@Override
	public void start() {
	}

	public DelayAction(int ms) {
		this.remainingMs = ms;
		this.description = "delay(" + ms + "ms)";
	}
}

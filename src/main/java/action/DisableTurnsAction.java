/*
 * At start, sets the character's locked flag to the constructor value and finishes at once, so the
 * command takes no update time.
 */
package action;

public final class DisableTurnsAction extends Command {
	private final boolean enabled;

	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void start() {
		this.getCharacter().setLocked(this.enabled);
		this.finish();
	}

	public DisableTurnsAction(boolean enabled) {
		this.enabled = enabled;
		this.description = "disableTurns(" + this.enabled + ")";
	}
}

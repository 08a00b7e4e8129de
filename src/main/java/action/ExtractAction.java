/*
 * Resets the character's state at start and finishes within the same call.
 */
package action;

public final class ExtractAction extends Command {
	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void start() {
		this.getCharacter().resetState();
		this.finish();
	}

	public ExtractAction() {
		this.description = "extractAI";
	}
}

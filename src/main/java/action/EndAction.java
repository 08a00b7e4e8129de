/*
 * At start, ends the character's script, first hiding its object if the character asks for that;
 * it never calls finish, and its update does nothing.
 */
package action;

public final class EndAction extends Command {
	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void update3(float dt) {
	}

	@Override
	public void start() {
		if (this.getCharacter().shouldHideOnEnd()) {
			this.getCharacter().userObject.setVisible(false);
		}

		this.getCharacter().endScript();
	}

	public EndAction() {
		this.description = "end";
	}
}

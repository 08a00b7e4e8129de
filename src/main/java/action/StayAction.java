/*
 * Shows the character and loops a standing animation on track 0. With wait false it finishes at
 * once; otherwise nothing here finishes it, because update does nothing.
 */
package action;

public final class StayAction extends Command {
	private final boolean wait;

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
		this.getCharacter().userObject.setVisible(true);
		String animation;
		// Prefers stand and falls back to walk/stay when the Spine state lacks it.
		if (this.getCharacter().getSpineObject().getState().hasAnimation("stand")) {
			animation = "stand";
		} else {
			animation = "walk/stay";
		}

		this.getCharacter().playAnimation(0, animation, true);
		if (!this.wait) {
			this.finish();
		}
	}

	public StayAction(boolean wait) {
		this.wait = wait;
		this.description = "stay";
	}
}

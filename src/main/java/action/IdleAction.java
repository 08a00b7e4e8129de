/*
 * Shows the character, loops an idle animation on its first track and counts down the given
 * milliseconds before finishing. start plays the first candidate name that the Spine state has,
 * trying the move-mode idle before two generic ones. Each update applies a zero transform through
 * applyForce3D with the character's turn time, then subtracts up to 50 ms.
 */
package action;

import java.util.Iterator;
import java.util.List;

import rs.core.MpLoggerKt;

import app.actor.SpineWalkActor;

import collections.ListUtils;

import math.BoneTransform;

public class IdleAction extends Command {
	private int remainingMs;

	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void update3(float dt) {
		BoneTransform zero = new BoneTransform(0.0F);
		SpineWalkActor character = this.getCharacter();
		character.applyForce3D(zero, this.getCharacter().getTurnTime(), dt);

		int remaining = this.remainingMs;
		int step = Math.min(50, (int)(dt * 1000F));
		remaining -= step;
		this.remainingMs = remaining;
		if (this.remainingMs <= 0) {
			this.finish();
		}
	}

	@Override
	public void start() {
		this.getCharacter().userObject.setVisible(true);
		// The order sets priority: if the move mode were "run", it would try run/idle, then
		// idle/default, then idle.
		List<String> candidates = ListUtils.listOf(new String[]{this.getCharacter().getMoveMode() + "/idle", "idle/default", "idle"});
		Iterator<String> iterator = candidates.iterator();

		String candidate;
		do {
			if (!iterator.hasNext()) {
				MpLoggerKt.severe(this.getCharacter().userObject.getName() + ".setState() Can't find animation for idle");
				// With no match the command logs and returns without finishing, so only the
				// countdown in update3 ends it.
				return;
			}

			candidate = iterator.next();
		} while(!this.getCharacter().getSpineObject().getState().hasAnimation(candidate));

		this.getCharacter().playTrackAnimation(this.getCharacter().getTrackAnims()[0], candidate, true);
	}

	public IdleAction(int ms) {
		this.remainingMs = ms;
		this.description = "idle";
	}
}

/*
 * A Cancelable whose cancel does nothing; CancelableFactories.create returns it.
 */
package app.async;

import tasks.Cancelable;

class NoOpCancelable implements Cancelable {
	@Override
	public void cancel() {

	}
}

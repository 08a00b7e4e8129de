package app.async;

import events.EventOwner;
import tasks.Cancelable;

public abstract class CancelableFactories {
	static {
		// Reads the interface constant so it is set up together with this class.
		CancelableFactory factory = CancelableFactory.FACTORY;
	}

	/**
	 * Always returns a new NoOpCancelable; the owner, event and callback are never used or
	 * registered.
	 */
	public static Cancelable create(EventOwner owner, final String event, final EventCallback block) {
		return new NoOpCancelable();
	}
	
}

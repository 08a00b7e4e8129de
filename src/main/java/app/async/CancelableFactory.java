/*
 * Declares a factory for Cancelable event subscriptions; FACTORY delegates to
 * CancelableFactories.create, which returns a NoOpCancelable.
 */
package app.async;

import events.EventOwner;
import tasks.Cancelable;

public interface CancelableFactory {
	static final CancelableFactory FACTORY = CancelableFactories::create;
	abstract Cancelable create(EventOwner owner, String event, EventCallback block);
}

package rs.lib.mp.gl.actor;

import rs.core.event.EventListener;
import script.Script;

/**
 * Drives an actor through a sequence of scripts, one current script at a time. A child that
 * finishes by itself is reported to the listener it was run with (which usually runs the next
 * script); a child that is replaced or cancelled is not. Children without a ticker of their own
 * are moved on by this controller's ticks.
 */
public class ActorController extends Script {
    private final Actor actor;
    /** The last script run, running or not. */
    protected Script currentScript;
    private Script.ScriptListener currentListener;

    private final EventListener<Script.Context> childFinish = context -> onChildFinish(context.getScript());

    public ActorController(Actor actor) {
        this.actor = actor;
    }

    public Actor getOwner() {
        return actor;
    }

    /** Replaces the current script (cancelling it if it still runs) and starts the new one. */
    public void runScript(Script script, Script.ScriptListener listener) {
        Script old = currentScript;
        if (old != null) {
            old.onFinish.remove(childFinish);
            if (old.isRunning()) old.cancel();
        }
        currentScript = script;
        currentListener = listener;
        script.onFinish.add(childFinish);
        script.start();
    }

    public void runChild(Script script, Script.ScriptListener listener) {
        runScript(script, listener);
    }

    public void startScript(Script script, Script.ScriptListener listener) {
        runScript(script, listener);
    }

    private void onChildFinish(Script script) {
        script.onFinish.remove(childFinish);
        if (script != currentScript || script.isCancelled()) return;
        Script.ScriptListener listener = currentListener;
        currentListener = null;
        if (listener != null) listener.onFinish(script);
    }

    @Override
    protected void doStart() {
        onStart();
    }

    /** Start hooks, called in this order; each calls the next unless overridden without super. */
    protected void onStart() {
        enter();
    }

    protected void enter() {
        onStarted();
    }

    protected void onStarted() {
    }

    /** Called when the controller ends, after its current script was cancelled. */
    protected void onActivate() {
    }

    @Override
    protected void doTick(long dt) {
        Script s = currentScript;
        if (s != null && s.getTicker() == null) s.tick(dt);
    }

    @Override
    protected void doFinish() {
        Script s = currentScript;
        if (s != null) {
            s.onFinish.remove(childFinish);
            if (s.isRunning()) s.cancel();
        }
        onActivate();
    }

    @Override
    protected void doDispose() {
        Script s = currentScript;
        if (s != null) s.dispose();
    }
}

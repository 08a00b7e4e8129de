// Stand-in for the renderer (not the real engine): the keys the surface reports to its renderer.
package rs.lib.mp.pixi;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands each key event to the listeners, in the order they were added, until one consumes it. */
public class Keyboard {
    private final ArrayList<Function1<KeyEvent, Unit>> listeners = new ArrayList<>();

    public void addKeyListener(Function1<KeyEvent, Unit> listener) {
        listeners.add(listener);
    }

    public void removeKeyListener(Function1<KeyEvent, Unit> listener) {
        listeners.remove(listener);
    }

    public void dispatchKey(KeyEvent e) {
        for (Function1<KeyEvent, Unit> l : new ArrayList<>(listeners)) {
            if (e.getConsumed()) return;
            l.invoke(e);
        }
    }
}

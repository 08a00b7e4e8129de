/*
 * Toggles between play and stop on each click: the label switches first, then playEvent or
 * stopEvent is sent with null. setActionState changes only the label and state and sends nothing.
 * setReady and setNotReady enable or disable clicks.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import rs.core.event.EventSignal;

/** Plays or stops the radar's frames; it can be pressed once the frames are ready. */
public class RadarPlayButton extends Button {
    public enum ActionState { ACTION_PLAY, ACTION_STOP }

    public final EventSignal<Object> playEvent = new EventSignal<>();
    public final EventSignal<Object> stopEvent = new EventSignal<>();
    /**
     * Decides which event the next click sends.
     */
    private ActionState state = ActionState.ACTION_PLAY;

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActionState(ActionState.ACTION_PLAY);
        setOnClickListener(v -> {
            if (state == ActionState.ACTION_PLAY) {
                setActionState(ActionState.ACTION_STOP);
                playEvent.dispatch(null);
            } else {
                setActionState(ActionState.ACTION_PLAY);
                stopEvent.dispatch(null);
            }
        });
    }

    public void setActionState(ActionState value) {
        state = value;
        // The text is the only visible sign of the state.
        setText(value == ActionState.ACTION_PLAY ? "Play" : "Stop");
    }

    public void setReady() {
        setEnabled(true);
    }

    public void setNotReady() {
        setEnabled(false);
    }
}

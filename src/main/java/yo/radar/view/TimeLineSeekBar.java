/*
 * Stacks a label, a SeekBar and a WeatherCellsBar, and keeps the frame values and a load state.
 * The label shows a status text in LOADING and both error states; otherwise it shows the label of
 * the value at the bar's progress. It is refreshed on each progress change, state change and
 * setValues. Bar callbacks are forwarded to the single ProgressListener. hitTest, startScrub and
 * handleTouch let a caller drive the bar from touches received elsewhere.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rs.core.event.EventSignal;
import timeline.TimeLineValue;

/**
 * The radar's time line: a seek bar over the frames with the selected frame's label (or the load
 * state, which a tap retries after an error) and the forecast's cells bar.
 */
public class TimeLineSeekBar extends LinearLayout {
    public enum LoadState { LOADING, LOADING_WEATHER, LOADED, ERROR, ERROR_LOADING_WEATHER }

    public interface ProgressListener {
        void onTrackingStarted(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    public final EventSignal<Object> retryEvent = new EventSignal<>();
    public final EventSignal<Object> weatherRetryEvent = new EventSignal<>();
    private final SeekBar seekBar;
    private final TextView label;
    private final WeatherCellsBar weatherCellsBar;
    private List<TimeLineValue> values = new ArrayList<>();
    private LoadState state = LoadState.LOADING;
    /**
     * Holds one listener only; a later set replaces it, and null stops forwarding.
     */
    private ProgressListener listener;
    private float timeZone;

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        seekBar = new SeekBar(context);
        weatherCellsBar = new WeatherCellsBar(context);
        addView(label);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(weatherCellsBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setOnClickListener(v -> {
            // A tap retries only in the two error states; otherwise the label ignores taps.
            if (state == LoadState.ERROR) retryEvent.dispatch(null);
            else if (state == LoadState.ERROR_LOADING_WEATHER) weatherRetryEvent.dispatch(null);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Updates the label before the listener sees the change.
                showLabel();
                if (listener != null) listener.onProgressChanged(bar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onTrackingStarted(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStopTrackingTouch(bar);
            }
        });
        // Shows "Loading…" from the start.
        setState(LoadState.LOADING);
    }

    /** A local time (millis) as the time line shows it. */
    public static String formatTime(long localTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        // Formatting in UTC shows the millis as they are: 3,600,000 gives "01:00" whatever the
        // device zone, so the value must already be shifted to local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(localTime);
    }

    public void setState(LoadState value) {
        state = value;
        showLabel();
    }

    public LoadState getState() {
        return state;
    }

    private void showLabel() {
        switch (state) {
            case LOADING: label.setText("Loading…"); break;
            case ERROR: label.setText("Network error. Tap to retry"); break;
            case ERROR_LOADING_WEATHER: label.setText("No forecast. Tap to retry"); break;
            default:
                int i = seekBar.getProgress();
                // Covers LOADED and LOADING_WEATHER; a progress outside values, such as before
                // setValues, gives an empty label.
                label.setText(i >= 0 && i < values.size() ? values.get(i).getLabel() : "");
        }
    }

    public SeekBar getSeekBarWithLabel() {
        return seekBar;
    }

    public WeatherCellsBar getWeatherCellsBar() {
        return weatherCellsBar;
    }

    public void setProgress(int value) {
        seekBar.setProgress(value);
    }

    public void setMax(int value) {
        seekBar.setMax(value);
    }

    public void setValues(List<TimeLineValue> value) {
        values = value;
        showLabel();
    }

    public void setProgressChangeListener(ProgressListener value) {
        listener = value;
    }

    public float getTimeZone() {
        return timeZone;
    }

    /** The location's time zone (hours from UTC) that the labels are in. */
    public void setTimeZone(float value) {
        timeZone = value;
    }

    /** Whether a touch at the event's screen point falls on the seek bar itself. */
    public boolean hitTest(MotionEvent ev) {
        Rect r = new Rect();
        // Uses raw screen coordinates on both sides; a bar not visible on screen never hits.
        return seekBar.getGlobalVisibleRect(r) && r.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    public boolean isScrubbable() {
        // Scrubbing is allowed while the forecast loads or after it fails, but not before the
        // frames load, after a frame error, or with max 0.
        return state != LoadState.LOADING && state != LoadState.ERROR && seekBar.getMax() > 0;
    }

    public void startScrub() {
        if (listener != null) listener.onTrackingStarted(seekBar);
    }

    /** Moves the selection to the frame under the touch's x, as a drag on the bar would. */
    public void handleTouch(MotionEvent ev) {
        Rect r = new Rect();
        seekBar.getGlobalVisibleRect(r);
        // A bar with no visible width gives no position and would divide by zero.
        if (r.width() <= 0) return;
        // Example: for a bar from x 100 with width 400, a touch at 300 gives 0.5, and with max 10
        // the progress is 5. A touch left or right of the bar is clamped to 0 or max.
        float f = Math.max(0f, Math.min(1f, (ev.getRawX() - r.left) / r.width()));
        int progress = Math.round(f * seekBar.getMax());
        // An unchanged frame sends nothing.
        if (progress == seekBar.getProgress()) return;
        seekBar.setProgress(progress);
        // setProgress has already run the bar's own callback, which refreshes the label and
        // reports fromUser false; this call reports the move as the user's.
        if (listener != null) listener.onProgressChanged(seekBar, progress, true);
    }
}

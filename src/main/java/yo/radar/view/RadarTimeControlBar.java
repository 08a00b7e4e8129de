/*
 * Builds its two children in code and exposes them through getters, so callers wire the button and
 * the time line directly. The time line takes the width left after the play button. setPlayVisible
 * hides the button with GONE, so the time line grows into its space.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** The radar's time controls: a play button (shown in landscape) beside the time line. */
public class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar timeLineSeekBar;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        playButton = new RadarPlayButton(context, null);
        timeLineSeekBar = new TimeLineSeekBar(context, null);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(timeLineSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return timeLineSeekBar;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

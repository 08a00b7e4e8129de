package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import rs.core.event.EventSignal;

/** Lies over the map: takes the touches its handler accepts and hands them on as touch events; the rest reach the map. */
public class MapTouchInterceptView extends FrameLayout {
    public Function1<MotionEvent, Boolean> touchHandler;
    public final EventSignal<MotionEvent> touchEvent = new EventSignal<>();

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Function1<MotionEvent, Boolean> handler = touchHandler;
        if (handler == null || !handler.invoke(ev)) return false;
        touchEvent.dispatch(ev);
        return true;
    }
}

// Stand-in for the MaterialShowcaseView library (not the real one): a dimmed overlay over an
// activity that points at one view, with a dismiss text; touching it closes it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    public interface DismissListener {
        void onShowcaseDismissed(MaterialShowcaseView view);
    }

    private View target;
    private final TextView content;
    private DismissListener dismissListener;
    private boolean shown;

    public MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(180, 0, 0, 0));
        content = new TextView(context);
        content.setTextColor(Color.WHITE);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> hide());
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public void setContentText(CharSequence text) {
        content.setText(text);
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /** Adds the overlay on top of the activity, its text just below the target. */
    public void show(Activity activity) {
        if (shown) return;
        shown = true;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (target != null) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            content.setTranslationX(location[0]);
            content.setTranslationY(location[1] + target.getHeight());
        }
    }

    public void hide() {
        if (!shown) return;
        shown = false;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (dismissListener != null) dismissListener.onShowcaseDismissed(this);
    }
}

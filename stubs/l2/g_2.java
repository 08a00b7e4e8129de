/*
 * Stand-in for a class of the myTarget ads SDK under the shortened name the program uses (that SDK
 * is not available here); not the real SDK. No ad is ever available: each load reports "no ad".
 */
package l2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A rewarded ad for one slot: n() sets its listener, g() loads it, k() shows it. */
public class g_2 {
    private final int slotId;
    private c_2 listener;

    public g_2(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void n(c_2 listener) {
        this.listener = listener;
    }

    /** Loads the ad: here the listener always hears e() with "no ad". */
    public void g() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.e(new o2.b_2(o2.b_2.NO_AD), this);
        });
    }

    /** Shows the ad; only a loaded ad can be shown, and none ever loads here. */
    public void k() {
        throw new IllegalStateException("No rewarded ad is loaded");
    }

    /** Ad events: a() displayed, b() clicked, c() loaded, d() dismissed, e() failed to load, f() reward earned. */
    public interface c_2 {
        void a(g_2 ad);

        void b(g_2 ad);

        void c(g_2 ad);

        void d(g_2 ad);

        void e(o2.b_2 error, g_2 ad);

        void f(f_2 reward, g_2 ad);
    }
}

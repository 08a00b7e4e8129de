/*
 * A widget that shows a chart built from the landscape model's history. The chart view is created
 * lazily on the first getDisplayObject call, so the landscape must be available by then. Attach,
 * detach and update do nothing.
 */
package weather2;

import chart.ChartView;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;

public final class ChartWidget extends Widget {
    private final Lazy chart;

    public ChartWidget() {
        chart = LazyKt.lazy(() -> createChart(this));
    }

    private final ChartView getChart() {
        return (ChartView) chart.getValue();
    }

    private static final ChartView createChart(ChartWidget widget) {
        return new ChartView(widget.getLandscape().model.history);
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public DisplayObject getDisplayObject() {
        return getChart();
    }

    @Override
    public void update() {
    }
}

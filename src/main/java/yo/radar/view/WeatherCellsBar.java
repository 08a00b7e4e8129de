/*
 * Paints a horizontal strip as equal-width cells, one per WeatherCell, each colored by its
 * precipitation string; the setters only invalidate, and onDraw does the painting.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import weather.WeatherCell;

/** The forecast's precipitation under the time line, one cell a frame: blue rain, white snow, grey none. */
public class WeatherCellsBar extends View {
    private final Paint paint = new Paint();
    private List<WeatherCell> cells = new ArrayList<>();

    public WeatherCellsBar(Context context) {
        super(context);
        setLandscape(false);
    }

    public void setLandscape(boolean landscape) {
        // Converts dp to pixels: 8 dp in portrait and 4 dp in landscape, so 16 or 8 px at density
        // 2.
        setMinimumHeight((int) (getResources().getDisplayMetrics().density * (landscape ? 4 : 8)));
    }

    public void setWeatherCells(List<WeatherCell> value) {
        cells = value;
        refresh();
    }

    public void refresh() {
        invalidate();
    }

    /** Cells are placed once the bar has its size. */
    public boolean isReady() {
        return isLaidOut();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = cells.size();
        for (int i = 0; i < n; i++) {
            String p = cells.get(i).getPrecipitation();
            // Any other precipitation value is drawn magenta.
            paint.setColor(p == null || p.equals("no") ? Color.LTGRAY : p.equals("snow") ? Color.WHITE : p.equals("rain") ? Color.BLUE : Color.MAGENTA);
            // Edges are computed in float from the index, so width 300 with three cells puts cell
            // 1 from 100 to 200 with no gaps; an empty list draws nothing.
            canvas.drawRect(getWidth() * i / (float) n, 0, getWidth() * (i + 1) / (float) n, getHeight(), paint);
        }
    }
}

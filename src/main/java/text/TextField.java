package text;

import java.util.ArrayList;
import java.util.List;

import fonts.FontRegistry;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Text set in one format. Its size is the size of its lines, measured with the format: with a
 * max width the text is broken into lines at spaces (a word longer than the width stands on a
 * line of its own), and a word-wrap limit keeps at most that many lines, the last one ending
 * with an ellipsis. Align 0 puts the lines at the left, 1 in the middle, 2 at the right.
 */
public class TextField extends DisplayObject {
    private TextFormat format;
    private String text = "";
    private float maxWidth = Float.NaN;
    private int maxLines;
    private int align;
    private int color = 0xffffff;
    private List<String> lines = new ArrayList<>();

    public TextField() {
        this(new TextFormat(FontRegistry.INSTANCE.getDefaultFont(), 16));
    }

    public TextField(TextFormat format) {
        this.format = format;
    }

    public String getText() { return text; }

    public void setText(String value) {
        text = value == null ? "" : value;
        relayout();
    }

    /** Lays the text out again. */
    public void refresh() {
        relayout();
    }

    public TextFormat getFormat() { return format; }

    public void setFontStyle(TextFormat value) {
        format = value;
        relayout();
    }

    public float getMaxWidth() { return maxWidth; }

    public void setMaxWidth(float value) {
        maxWidth = value;
        relayout();
    }

    /** At most this many lines; 0 for no limit. */
    public void setWordWrap(int value) {
        maxLines = value;
        relayout();
    }

    public int getAlign() { return align; }
    public void setAlign(int value) { align = value; }

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }

    /** Multiplies the colour channels by those of rgb (0xRRGGBB). */
    public void setMultColor(int rgb) {
        float[] t = requestColorTransform();
        t[0] = ((rgb >> 16) & 0xff) / 255f;
        t[1] = ((rgb >> 8) & 0xff) / 255f;
        t[2] = (rgb & 0xff) / 255f;
    }

    public List<String> getLines() { return lines; }

    @Override
    protected float getLocalWidth() {
        float w = 0f;
        for (String line : lines) w = Math.max(w, format.measure(line));
        return w;
    }

    @Override
    protected float getLocalHeight() {
        return lines.size() * format.getLineHeight();
    }

    private void relayout() {
        ArrayList<String> result = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            if (text.isEmpty()) break;
            if (Float.isNaN(maxWidth)) {
                result.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && format.measure(candidate) > maxWidth) {
                    result.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            result.add(line.toString());
        }
        if (maxLines > 0 && result.size() > maxLines) {
            List<String> kept = new ArrayList<>(result.subList(0, maxLines));
            kept.set(maxLines - 1, kept.get(maxLines - 1) + "\u2026");
            result = new ArrayList<>(kept);
        }
        lines = result;
    }
}

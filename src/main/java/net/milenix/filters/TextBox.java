package net.milenix.filters;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;

/**
 * Rectangle with content (text) that can also be set. Also has possibility to
 * set text properties.
 */
public class TextBox extends ResizableBox {

    /**
     * Keep this value fixed so that boxes serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -3676185755730114344L;

    // The different alignments.
    public static final int TEXT_ALIGN_LEFT = 0;
    /**
     * The stored alignment takes one of these values; layout treats any other value as left
     * aligned.
     */
    public static final int TEXT_ALIGN_CENTER = 1;
    public static final int TEXT_ALIGN_RIGHT = 2;

    /**
     * The font size at which line widths are measured; the measured widths
     * are scaled proportionally to fit the box.
     */
    static final int COMPARISON_FONT_SIZE = 48;

    /**
     * The style settings of a text box.
     */
    static final String[] STYLE_PROPERTIES = {
        "font",
        "textSize", "bold", "italic",
        "alignment",
        "textColor", "textStrength",
        "showWatermark", "watermarkStrength",
        "color", // fill color
        "showShadow", "shadowAngle", "shadowDistance", "shadowStrength",
        "shadowColor"
    };

    protected Color lineColor;
    protected String font;
    protected Color textColor;
    protected int textStrength;
    protected int watermarkStrength;
    protected int textSize;
    protected boolean italic;
    protected boolean bold;

    // Text alignment within box.
    protected int alignment;

    // Extra stuff regarding shadow.
    protected Color shadowColor;
    protected int shadowAngle;
    protected int shadowDistance;
    protected int shadowStrength;
    protected boolean showShadow;
    protected boolean showWatermark;

    // The text shown in the box.
    protected String text;

    // Line spacing to get more (or less) space between lines.
    protected double lineSpacing;

    protected Vector<String> lines;

    protected String widestLine;

    public TextBox() {
        this(100, 100);
    }

    /**
     * Creates a text box painted in the given parent panel.
     *
     * @param parent The parent panel in which the text boxes are painted.
     */
    public TextBox(int w, int h, ResizableObjectPanel parent) {
        this(w, h);
        this.parentPanel = parent;
    }

    public TextBox(ResizableObjectPanel parent) {
        this();
        this.parentPanel = parent;
    }

    public TextBox(int w, int h) {
        super(w, h);
        lineColor = Color.BLACK;
        font = "Arial";
        text = Msg.getString(this, "filters.text.welcomeText");
        textColor = Color.BLACK;
        // Strengths are alpha values from 0 to 255. draw passes them to java.awt.Color, which
        // rejects values outside that range.
        textStrength = 0xff;
        watermarkStrength = 0x40;
        textSize = 24;
        italic = false;
        bold = false;
        alignment = TEXT_ALIGN_LEFT;
        shadowColor = Color.BLACK;
        shadowAngle = 45;
        shadowDistance = 6;
        shadowStrength = 0x80;
        showShadow = false;
        showWatermark = false;
        lineSpacing = 0;
        lines = new Vector<String>();
        widestLine = "";

        // Initial position of the box.
        X1 = 0.2;
        Y1 = 0.2;
        X2 = 0.6;
        Y2 = 0.6;
        initial = false;
        keepDimension = true;
        // An alpha of 127 makes the fill about half transparent.
        color = new Color(255, 255, 225, 127);
        repaintOnCursorChange = false;
        // Sets OutX1..OutY2 and normalizes X1..Y2 before the stored defaults are applied, so the
        // box is already consistent if loading them fails.
        checkDimensions(true);

        try {
            // Stored user defaults override the built-in values above. A failure to read or apply
            // them is only logged, and the box keeps whatever values were set by then.
            Preferences textFilterDefaults = defaultsNode();
            Properties props = new Properties();
            for (String s : textFilterDefaults.keys()) {
                props.put(s, textFilterDefaults.get(s, ""));
            }
            // An empty node means no defaults were ever saved, so there is nothing to bind.
            if (!props.isEmpty()) {
                BeanBinder.setProperties(this, props);
            }
        } catch (BackingStoreException | RuntimeException ex) {
            Logger.getLogger(TextBox.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * The preferences node holding the default settings for new text boxes.
     */
    static Preferences defaultsNode() {
        return Preferences.userNodeForPackage(TextBox.class).node("textFilterDefaults");
    }

    // ------------------------------------------------------------------------
    // --- Layout -------------------------------------------------------------
    //
    // Everything below measures and places the text.

    /** Left edge of the box, relative to the image width. */
    double left() {
        return OutX1;
    }

    /** Top edge of the box, relative to the image height. */
    double top() {
        return OutY1;
    }

    /**
     * Moves the box so it starts at the given relative position, keeping its
     * size.
     */
    void moveTo(double x, double y) {
        // Only the position changes; the width and height are carried over.
        double w = X2 - X1;
        double h = Y2 - Y1;
        X1 = x;
        Y1 = y;
        X2 = x + w;
        Y2 = y + h;
        checkDimensions(false);
    }

    /**
     * Sets the box width so that the widest line, whose width at
     * {@link #COMPARISON_FONT_SIZE} is <i>widest48</i>, fits when drawn at
     * font size <i>px</i>.
     */
    void fitWidth(int px, int widest48, int zoomWidth) {
        int w = Math.max(1, widest48);
        // Scales the width measured at size 48 to size px. For example, px 24 and widest48 300
        // give 150 pixels. The max(1) keeps an empty text at a width of at least one.
        int desired = (int) Math.ceil((double) px * w / COMPARISON_FONT_SIZE);
        // Divides by zoomWidth - 1, as layout multiplies by it, so a later layout without px comes
        // back to this size. For example, 150 / 1000 adds 0.15 for an image 1001 pixels wide.
        X2 = X1 + (double) desired / Math.max(1, zoomWidth - 1);
        checkDimensions(false);
    }

    /**
     * Sets the box height to the height of the laid out text; the top is kept.
     */
    void updateHeight(Layout l, int zoomHeight) {
        // Uses the same zoomHeight - 1 mapping as layout's top edge. The max(1) avoids a division
        // by zero for an image one pixel high.
        Y2 = Y1 + (double) l.height / Math.max(1, zoomHeight - 1);
        checkDimensions(false);
    }

    /**
     * Splits the stored text into the lines that are drawn. Empty lines are
     * skipped.
     */
    static List<String> drawnLines(String text) {
        List<String> result = new ArrayList<>();
        // StringTokenizer returns no empty tokens, so blank lines vanish here. That is why
        // toStored keeps them as " ".
        StringTokenizer tokenizer = new StringTokenizer(text == null ? "" : text, "\n");
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    /**
     * The lines of a text as the editor shows them, empty lines included.
     */
    static List<String> editedLines(String text) {
        // The limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""].
        return Arrays.asList((text == null ? "" : text).split("\n", -1));
    }

    /**
     * Converts the stored representation of a text into what the editor
     * shows: lines holding the placeholder " " become empty lines.
     */
    static String toEditable(String stored) {
        List<String> lines = new ArrayList<>(editedLines(stored));
        for (int i = 0; i < lines.size(); i++) {
            // This also turns a line the user typed as a single space into an empty line.
            if (" ".equals(lines.get(i))) {
                lines.set(i, "");
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Converts the editor's text into the stored representation: blank lines
     * at the end are removed, and the remaining empty lines get the
     * placeholder " " so that they are kept as drawn lines.
     */
    static String toStored(String edited) {
        List<String> lines = new ArrayList<>(editedLines(edited));
        // Trailing lines that are whitespace only are dropped, including " " placeholders, so the
        // drawn text never ends with blank lines.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        for (int i = 0; i < lines.size(); i++) {
            // A single space is a token for StringTokenizer. For example, "a\n\nb" is stored as
            // "a\n \nb" and drawn as three lines.
            if (lines.get(i).isEmpty()) {
                lines.set(i, " ");
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Whether a text is null or consists of whitespace only.
     */
    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * A laid out text: the font and the position (left edge, top, line
     * height, ascent and width) are known in image pixels, so drawing and
     * measuring use the very same numbers.
     */
    static final class Layout {

        /** The font (style and size) the drawing is rendered in. */
        Font font;
        /** The drawn lines */
        List<String> lines;
        /** The left edge, in image pixels */
        int left;
        /** The top, in image pixels */
        int top;
        /** The left edge of every drawn line (text alignment) */
        int[] lineX;
        /** The height of one line, in image pixels */
        int lineHeight;
        /** The ascent - the distance from the top to the baseline */
        int ascent;
        /** The width of the widest drawn line, in image pixels */
        int width;
        /** The height of all drawn lines, in image pixels */
        int height;
        /** The width of the widest drawn line at {@link TextBox#COMPARISON_FONT_SIZE} */
        int widest48;

        /** The area the drawn text covers, in image coordinates */
        Rectangle bounds() {
            return new Rectangle(left, top, width, height);
        }

        /** The y position of the baseline of the given drawn line */
        int baseline(int line) {
            return top + lineHeight * line + ascent;
        }
    }

    int fontStyle() {
        int style = Font.PLAIN;
        if (italic) {
            // With both flags set, the style becomes ITALIC | BOLD.
            style = Font.ITALIC;
        }
        if (bold) {
            style |= Font.BOLD;
        }
        return style;
    }

    /**
     * The width and the text of the widest drawn line at
     * {@link #COMPARISON_FONT_SIZE}.
     */
    private Object[] widest(Graphics g, List<String> lines) {
        // Measuring every line at one fixed size makes the widths independent of the box size.
        FontMetrics fm = g.getFontMetrics(new Font(font, fontStyle(), COMPARISON_FONT_SIZE));
        String widestLine = "";
        int widestWidth = 0;
        for (String line : lines) {
            int w = fm.stringWidth(line);
            // The strict comparison keeps the first of several equally wide lines. No lines give
            // width 0 and "".
            if (w > widestWidth) {
                widestLine = line;
                widestWidth = w;
            }
        }
        return new Object[]{widestWidth, widestLine};
    }

    /**
     * The width of the widest drawn line at the comparison size
     * ({@link #COMPARISON_FONT_SIZE} points).
     */
    int widest48(Graphics g, List<String> lines) {
        prepare(g);
        return (Integer) widest(g, lines)[0];
    }

    /**
     * Lays out the stored text at the font size the current box width implies,
     * relative to the given size of the image.
     */
    Layout layout(Graphics g, int zoomWidth, int zoomHeight) {
        return layout(g, zoomWidth, zoomHeight, drawnLines(text), 0);
    }

    /**
     * Lays out the given drawn lines at font size <i>px</i>, or, if that is not
     * larger than 0, at the size the current box width implies.
     */
    Layout layout(Graphics g, int zoomWidth, int zoomHeight, List<String> lines, int px) {
        prepare(g);
        Object[] w = widest(g, lines);
        Layout l = new Layout();
        l.lines = lines;
        l.widest48 = (Integer) w[0];
        int size = px;
        if (size <= 0) {
            int widestWidth = Math.max(1, l.widest48);
            // Maps the relative box width onto pixels the same way fitWidth does.
            int desiredWidth = Math.round((float) ((X2 - X1) * (zoomWidth - 1)));
            // Integer arithmetic. For example, a desired width of 300 and widest48 600 give size
            // 24.
            size = COMPARISON_FONT_SIZE * desiredWidth / widestWidth;
        }
        l.font = new Font(font, fontStyle(), size);
        FontMetrics fm = g.getFontMetrics(l.font);
        // Uses the clamped OutX1/OutY1, so a box dragged past the top left corner still draws
        // inside the image.
        l.left = (int) (OutX1 * (zoomWidth - 1));
        l.top = (int) (OutY1 * (zoomHeight - 1));
        l.lineHeight = fm.getHeight();
        l.ascent = fm.getAscent();
        // The widest line is measured again at the final size, so alignment and bounds match the
        // drawn glyphs rather than the scaled estimate.
        int maxWidth = fm.stringWidth((String) w[1]);
        l.width = maxWidth;
        l.lineX = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            int lw = fm.stringWidth(lines.get(i));
            if (alignment == TEXT_ALIGN_RIGHT) {
                // Alignment is relative to the widest line, not the box edge. Centering rounds
                // down: a gap of 5 shifts the line by 2.
                l.lineX[i] = l.left + maxWidth - lw;
            } else if (alignment == TEXT_ALIGN_CENTER) {
                l.lineX[i] = l.left + (maxWidth - lw) / 2;
            } else {
                l.lineX[i] = l.left;
            }
        }
        // at least one (possibly empty) line is drawn
        l.height = Math.max(1, lines.size()) * l.lineHeight;
        return l;
    }

    /**
     * Turns on text anti-aliasing.
     */
    static void prepare(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Draws a laid out text (watermark colors considered, see
     * {@link #showWatermark}).
     */
    void draw(Graphics g, Layout l) {
        Color shadowColor, textColor;
        int shadowStrength, textStrength, shadowDistance, shadowAngle;
        boolean showShadow;
        // In watermark mode the user's colors and shadow settings are ignored. A white text with a
        // black shadow, both at watermarkStrength, is drawn 2 units away at 45 degrees.
        if (showWatermark) {
            shadowStrength = watermarkStrength;
            textStrength = watermarkStrength;
            shadowColor = new Color(0, 0, 0);
            textColor = new Color(255, 255, 255);
            shadowDistance = 2;
            shadowAngle = 45;
            showShadow = true;
        } else {
            shadowColor = this.shadowColor;
            textStrength = this.textStrength;
            textColor = this.textColor;
            shadowDistance = this.shadowDistance;
            shadowAngle = this.shadowAngle;
            showShadow = this.showShadow;
            shadowStrength = this.shadowStrength;
        }
        prepare(g);
        g.setFont(l.font);
        // The shadow distance scales with the drawn size relative to textSize. For example,
        // distance 6, textSize 24 and a drawn size of 48 give 12 pixels. The max(1) guards a
        // textSize of 0.
        int relativeShadowDistance = g.getFont().getSize() * shadowDistance / Math.max(1, textSize);
        int shadowOffsetX = (int) (relativeShadowDistance * Math.cos(Math.toRadians(shadowAngle)));
        // The y axis points down, so 45 degrees moves the shadow down and right. A distance of 12
        // gives offsets of 8 and 8 after truncation.
        int shadowOffsetY = (int) (relativeShadowDistance * Math.sin(Math.toRadians(shadowAngle)));
        for (int i = 0; i < l.lines.size(); i++) {
            String line = l.lines.get(i);
            int x = l.lineX[i];
            int y = l.baseline(i);
            if (showShadow) {
                g.setColor(new Color(
                        shadowColor.getRed(),
                        shadowColor.getGreen(),
                        shadowColor.getBlue(),
                        shadowStrength));
                // The shadow is drawn before the text so the text paints over it.
                g.drawString(line, x + shadowOffsetX, y + shadowOffsetY);
            }
            g.setColor(new Color(
                    textColor.getRed(),
                    textColor.getGreen(),
                    textColor.getBlue(),
                    textStrength));
            g.drawString(line, x, y);
        }
    }

    /**
     * Copies the text style properties of <i>other</i> to this one. The
     * geometry of the box (position, shape) is kept.
     */
    void copyStyle(TextBox other) {
        // The text itself is not copied. The Color fields are shared, which is harmless because
        // java.awt.Color is immutable.
        this.font = other.font;
        this.textSize = other.textSize;
        this.bold = other.bold;
        this.italic = other.italic;
        this.alignment = other.alignment;
        this.textColor = other.textColor;
        this.textStrength = other.textStrength;
        this.showWatermark = other.showWatermark;
        this.watermarkStrength = other.watermarkStrength;
        this.color = other.color;
        this.showShadow = other.showShadow;
        this.shadowAngle = other.shadowAngle;
        this.shadowDistance = other.shadowDistance;
        this.shadowStrength = other.shadowStrength;
        this.shadowColor = other.shadowColor;
    }

    // ------------------------------------------------------------------------

    @Override
    public void update(double X1, double Y1, double X2, double Y2) {
        // Only the start corner is taken; X2 and Y2 stay as they are. OutX1/OutY1 are not
        // refreshed until checkDimensions runs.
        this.X1 = X1;
        this.Y1 = Y1;
    }

    @Override
    protected void checkDimensions(boolean originalValues) {
        // The Out values are ordered so that Out1 is never greater than Out2, whichever way the
        // box was dragged.
        if (X1 > X2) {
            OutX2 = X1;
            OutX1 = X2;
        } else {
            OutX1 = X1;
            OutX2 = X2;
        }
        if (Y1 > Y2) {
            OutY2 = Y1;
            OutY1 = Y2;
        } else {
            OutY1 = Y1;
            OutY2 = Y2;
        }

        // Only the start corner is clamped to [0, 1]. The end may exceed 1, so a box can reach
        // past the right or bottom edge.
        OutX1 = Math.max(0, Math.min(1, OutX1));
        OutY1 = Math.max(0, Math.min(1, OutY1));

        // With true, the normalized values replace the user coordinates as well.
        if (originalValues) {
            X1 = OutX1;
            X2 = OutX2;
            Y1 = OutY1;
            Y2 = OutY2;
        }
    }

    /**
     * Overriding parent method. No handles needs to be painted.
     */
    @Override
    protected void paintHandles(Graphics g) {
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public int getTextStrength() {
        return textStrength;
    }

    public void setTextStrength(int textStrength) {
        this.textStrength = textStrength;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowAngle() {
        return shadowAngle;
    }

    public void setShadowAngle(int shadowAngle) {
        this.shadowAngle = shadowAngle;
    }

    public int getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(int shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    public int getShadowStrength() {
        return shadowStrength;
    }

    public void setShadowStrength(int shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    public boolean isShowShadow() {
        return showShadow;
    }

    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getWatermarkStrength() {
        return watermarkStrength;
    }

    public void setWatermarkStrength(int watermarkStrength) {
        this.watermarkStrength = watermarkStrength;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}

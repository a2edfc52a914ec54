package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A static, word-wrapping text that behaves like a label: transparent, not
 * focusable and non-editable. By default it is styled as a hint (smaller text
 * in the disabled foreground colour).
 * <p>
 * The text wraps to the width it is given; its preferred and minimum widths
 * are capped so it does not widen the surrounding panel.
 */
final class HintText extends JTextArea {

    private static final long serialVersionUID = 1L;

    /** Cap on the preferred and minimum width, in multiples of the font size. */
    private static final int MAX_WIDTH_EM = 10;

    /** Whether to use the smaller, greyed hint style. */
    private final boolean small;

    HintText(String text) {
        this(text, true);
    }

    private HintText(String text, boolean small) {
        super(text);
        this.small = small;
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setBorder(null);
        // The superclass constructor already called updateUI, and so style(), while small was
        // still false. This second call applies the chosen style.
        style();
    }

    /**
     * A multi-line label at the normal label font size and foreground colour,
     * rather than the hint style.
     */
    static HintText label(String text) {
        return new HintText(text, false);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        style();
    }

    /**
     * Applies the label font and colours with no background or border;
     * re-applied on a look-and-feel change.
     */
    private void style() {
        Font font = UIManager.getFont("Label.font");
        // The hint style uses the label font two points smaller.
        if (font != null) setFont(small ? font.deriveFont(font.getSize2D() - 2) : font);
        Color text = UIManager.getColor(small ? "Label.disabledForeground"
                : "Label.foreground");
        if (text != null) {
            setForeground(text);
            setDisabledTextColor(text);
        }
        // Installing a look-and-feel can reset opacity and the border, so both are set again here.
        setOpaque(false);
        setBorder(null);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Only width changes trigger the check, so a height change caused by the revalidate does
        // not start another round.
        boolean resized = width != getWidth();
        super.setBounds(x, y, width, height);
        if (resized && width > 0) {
            // The preferred height depends on the wrapped width, so it has to be
            // recomputed once the layout has given a width; revalidate from outside
            // the layout pass to avoid painting a stale height.
            SwingUtilities.invokeLater(() -> {
                // Once the height matches the wrapped text, nothing is revalidated, which ends the
                // cycle.
                if (getPreferredSize().height != getHeight()) revalidate();
            });
        }
    }

    /**
     * The preferred size with its width capped at {@link #MAX_WIDTH_EM} font sizes.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // With a 12-point font, the cap is 120 pixels.
        d.width = Math.min(d.width, MAX_WIDTH_EM * getFont().getSize());
        return d;
    }

    /**
     * @return the minimum size with its width capped at {@link #MAX_WIDTH_EM} font sizes.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.width = Math.min(d.width, MAX_WIDTH_EM * getFont().getSize());
        return d;
    }

}

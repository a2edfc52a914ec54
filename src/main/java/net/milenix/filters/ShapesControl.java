/*
 * Builds the Shapes tool's side panel: a row of add-shape buttons, the style controls and a
 * collapsible text section, all bound to the filter's shown style. Each widget listener passes a
 * change to style(), which hands it to filter.changeStyle and then calls sync() to reread the
 * shown style into every widget. While sync runs, the updating flag keeps listeners that fire from
 * programmatic updates from writing back. Sizes appear in pixels and are converted through the
 * filter's relativeSize, lineWidthPx and textSizePx. A key dispatcher is registered in addNotify
 * and removed in removeNotify or dispose, and removeNotify also calls filter.closed().
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.JTextComponent;

import net.milenix.filters.components.JSmallCheckBox;
import net.milenix.filters.components.SmallFonts;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JAlphaColorSelector;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFontComboBox;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/** The side panel for the Shapes tool: the shape tray on top and the style / text controls below it.
 *  <p>The style controls always SET an absolute value rather than toggling. */
final class ShapesControl extends ControlPanel {

  private static final long serialVersionUID = 1L;

  /**
   * The plugin whose shown style every widget reads in sync() and writes through changeStyle; it
   * also receives the forwarded key events.
   */
  private final ShapesPlugin filter;

  /** True while {@link #sync()} pushes state into the widgets, so their listeners don't write it back. */
  private boolean updating;

  /**
   * For a selected line, sync() forces this box on and disables it, so its listener never runs for
   * lines.
   */
  private final JCheckBox border = new JSmallCheckBox(Msg.getString(this, "filters.shapes.border"));
  private final JAlphaColorSelector borderColor =
      new JAlphaColorSelector(Msg.getString(this, "filters.shapes.borderColor"));
  private final JCheckBox fill = new JSmallCheckBox(Msg.getString(this, "filters.shapes.fill"));
  private final JAlphaColorSelector fillColor =
      new JAlphaColorSelector(Msg.getString(this, "filters.shapes.fillColor"));
  /**
   * Starts at 4 within 1..100; sync() clamps its value to the same bounds before setting it.
   */
  private final JSpinner lineWidth = spinner(4, 1, 100);
  private final JCheckBox shadow = new JSmallCheckBox(Msg.getString(this, "filters.shapes.shadow"));

  private final JCollapsiblePanel textPanel =
      new JCollapsiblePanel(Msg.getString(this, "filters.shapes.text"));
  private final JLabel fontLabel =
      new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.text.font"));
  private final JFontComboBox fonts = new JFontComboBox();
  private final JLabel sizeLabel =
      new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.text.size"));
  /**
   * Starts at 28 within 4..500, the same range sync() clamps the text size to.
   */
  private final JSpinner textSize = spinner(28, 4, 500);
  private final JToggleButton bold = new JToggleButton("B");
  private final JToggleButton italic = new JToggleButton("I");
  private final JToggleButton alignLeft = new JToggleButton(Icons.small("text-left"));
  private final JToggleButton alignCenter = new JToggleButton(Icons.small("text-center"));
  private final JToggleButton alignRight = new JToggleButton(Icons.small("text-right"));
  private final JLabel textColorLabel =
      new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.text.color"));
  private final JAlphaColorSelector textColor =
      new JAlphaColorSelector(Msg.getString(this, "filters.text.textColor"));

  /** Window-scoped key dispatcher: while this control is on screen, key events from its window are
   *  passed to the filter, unless a text component has the focus. */
  private final KeyEventDispatcher keys = new KeyEventDispatcher() {
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
      // The KeyboardFocusManager calls this for key events in every window, so a hidden panel
      // returns false and leaves normal dispatch alone.
      if (!isShowing()) {
        return false;
      }
      Window w = SwingUtilities.getWindowAncestor(ShapesControl.this);
      Component src = e.getComponent();
      // Only events from this panel's own window pass; src == w covers the window itself being the
      // event source.
      if (w == null || src == null || (src != w && SwingUtilities.getWindowAncestor(src) != w)) {
        return false;
      }
      if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent) {
        return false; // editing text
      }
      // Returning true consumes the event and stops further dispatch; false lets the focused
      // component handle it.
      return filter.handleKey(e);
    }
  };

  ShapesControl(ShapesPlugin filter) {
    this.filter = filter;
    setLayout(new RiverLayout2());
    setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));

    // --- Add shapes -----------------------------------------------------
    JPanel shapeButtons = new JPanel(new GridLayout(1, 0, 2, 0));
    shapeButtons.setOpaque(false);
    // One add button per entry of ShapeItem.TYPES, and the type name builds both the icon path and
    // the message key: a type "t" gives "icons/shape-t.svg" and "filters.shapes.add.t".
    for (String type : ShapeItem.TYPES) {
      JButton b = new JPlainButton(Icons.get(ShapesControl.class, "icons/shape-" + type + ".svg", 20));
      b.setToolTipText(Msg.getString(this, "filters.shapes.add." + type));
      b.getAccessibleContext().setAccessibleName(Msg.getString(this, "filters.shapes.add." + type));
      // Non-focusable, so clicking a button leaves keyboard focus where it was.
      b.setFocusable(false);
      b.addActionListener(e -> filter.addShape(type));
      shapeButtons.add(b);
    }
    add("p", shapeButtons);
    for (AbstractButton b : new AbstractButton[] {border, fill, shadow})
      b.setFocusable(false);

    // --- Style ------------------------------------------------------------
    border.addActionListener(e -> style(s -> s.setBorder(border.isSelected())));
    // setColor in sync() can fire this listener; the updating check and the comparison with the
    // shown style drop those echoes, and a null color is never written.
    borderColor.addPropertyChangeListener(e -> {
      Color c = borderColor.getColor();
      if (!updating && c != null && !c.equals(filter.shownStyle().getBorderColor()))
        style(s -> s.setBorderColor(c));
    });
    fill.addActionListener(e -> style(s -> s.setFill(fill.isSelected())));
    fillColor.addPropertyChangeListener(e -> {
      Color c = fillColor.getColor();
      if (!updating && c != null && !c.equals(filter.shownStyle().getFillColor()))
        style(s -> s.setFillColor(c));
    });
    // The spinner shows pixels; relativeSize converts them to the stored value, and sync
    // converts back with lineWidthPx.
    lineWidth.addChangeListener(e -> style(s -> s.setLineWidth(filter.relativeSize(intValue(lineWidth)))));
    // Unlike the color selectors, the checkboxes need no echo check, because style() already
    // returns while updating is set.
    shadow.addActionListener(e -> style(s -> s.setShadow(shadow.isSelected())));

    // --- Text -----------------------------------------------------------
    fonts.addActionListener(e -> style(s -> s.setFont((String) fonts.getSelectedItem())));
    // Same pixel round trip as the line width: relativeSize on the way in, textSizePx in sync().
    textSize.addChangeListener(e -> style(s -> s.setTextSize(filter.relativeSize(intValue(textSize)))));
    bold.setFont(bold.getFont().deriveFont(Font.BOLD));
    bold.setToolTipText(Msg.getString(this, "filters.text.bold"));
    italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
    italic.setToolTipText(Msg.getString(this, "filters.text.italic"));
    bold.addActionListener(e -> style(s -> s.setBold(bold.isSelected())));
    italic.addActionListener(e -> style(s -> s.setItalic(italic.isSelected())));
    // The group keeps at most one alignment toggle selected; each toggle's own action sets its
    // alignment.
    ButtonGroup alignment = new ButtonGroup();
    alignment.add(alignLeft);
    alignment.add(alignCenter);
    alignment.add(alignRight);
    alignLeft.addActionListener(e -> style(s -> s.setTextAlignment(TextBox.TEXT_ALIGN_LEFT)));
    alignCenter.addActionListener(e -> style(s -> s.setTextAlignment(TextBox.TEXT_ALIGN_CENTER)));
    alignRight.addActionListener(e -> style(s -> s.setTextAlignment(TextBox.TEXT_ALIGN_RIGHT)));
    for (AbstractButton b : new AbstractButton[] {bold, italic, alignLeft, alignCenter, alignRight}) {
      b.setFocusable(false);
      b.putClientProperty("JButton.buttonType", "toolBarButton");
    }
    // Trims 4 px from the preferred width of B and I, so the pair takes less room in its row.
    for (AbstractButton b : new AbstractButton[] {bold, italic}) {
      Dimension d = b.getPreferredSize();
      b.setPreferredSize(new Dimension(d.width - 4, d.height));
    }
    textColor.addPropertyChangeListener(e -> {
      Color c = textColor.getColor();
      if (!updating && c != null && !c.equals(filter.shownStyle().getTextColor()))
        style(s -> s.setTextColor(c));
    });

    // --- Layout -----------------------------------------------------------
    add("p", border);
    add("tab", borderColor);
    add("br", fill);
    add("tab", fillColor);
    // The spinner is followed by a "px" label, matching the pixel values it shows.
    add("br", new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.shapes.lineWidth")));
    add("tab", lineWidth);
    add(new JPropertyPanel.JSmallLabel("px"));
    add("br", shadow);

    JComponent text = textPanel.getContentPanel();
    text.setLayout(new RiverLayout2());
    text.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 0));
    text.add(fontLabel);
    // Width is eight times the combo's font size, e.g. a 12 pt font gives 96 px, with the
    // preferred height kept.
    fonts.setPreferredSize(new Dimension(8 * fonts.getFont().getSize(), fonts.getPreferredSize().height));
    text.add("tab hfill", fonts);
    text.add("br", sizeLabel);
    text.add("tab", textSize);
    text.add(group(bold, italic));
    text.add("br tab", group(alignLeft, alignCenter, alignRight));
    text.add("br", textColorLabel);
    text.add("tab", textColor);
    // The text section starts open.
    textPanel.setExpanded(true);
    add("p hfill", textPanel);
    add("p hfill", new HintText(Msg.getString(this, "filters.shapes.hint")));

    // Runs last, after every listener is attached, so the widgets show the filter's current style
    // instead of the defaults given above.
    sync();
  }

  /** A small spinner, restyled with the shared small-font helper like the rest of the panel. */
  private static JSpinner spinner(int value, int min, int max) {
    JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
    JComponent editor = s.getEditor();
    if (editor instanceof JSpinner.DefaultEditor) {
      JFormattedTextField field = ((JSpinner.DefaultEditor) editor).getTextField();
      field.setColumns(3);
      // Commits each valid keystroke, so change listeners fire while the user types instead of
      // only on Enter or focus loss.
      if (field.getFormatter() instanceof DefaultFormatter)
        ((DefaultFormatter) field.getFormatter()).setCommitsOnValidEdit(true);
    }
    return SmallFonts.apply(s);
  }

  private static int intValue(JSpinner s) {
    return ((Number) s.getValue()).intValue();
  }

  /** Applies a style change to the shown shape(s) and refreshes the widgets. Ignored while syncing. */
  private void style(Consumer<ShapeItem> change) {
    // sync() sets spinner values and combo items, and those fire listeners; this guard keeps such
    // echoes from reaching changeStyle.
    if (updating)
      return;
    // The sync() after each change updates dependent state, e.g. turning fill off disables the
    // fill color selector.
    filter.changeStyle(change);
    sync();
  }

  /** Pushes the shown shape's state into every widget (without echoing any of it back). */
  void sync() {
    // Set before any widget is touched; the finally block clears it even if a getter throws, so
    // listeners are not left muted.
    updating = true;
    try {
      ShapeItem s = filter.shownStyle();
      // Line mode depends on the selected shape, not on the shown style.
      boolean line = filter.getSelected() != null && filter.getSelected().isLine();
      border.setSelected(s.isBorder() || line); // a line always strokes
      border.setEnabled(!line);                 // ...and that is not something it turns off
      borderColor.setColor(s.getBorderColor());
      borderColor.setEnabled(s.isBorder() || line);
      fill.setSelected(s.isFill());
      fill.setEnabled(!line);
      fillColor.setColor(s.getFillColor());
      boolean fills = s.isFill() && !line;
      fillColor.setEnabled(fills);
      // Clamping keeps the value inside the spinner's 1..100 bounds, e.g. a computed 0 shows as 1
      // and 250 as 100.
      lineWidth.setValue(Math.max(1, Math.min(100, filter.lineWidthPx(s))));
      shadow.setSelected(s.isShadow());
      boolean text = !line;
      fonts.setSelectedItem(s.getFont());
      // Likewise clamped to 4..500, e.g. a computed 2 shows as 4.
      textSize.setValue(Math.max(4, Math.min(500, filter.textSizePx(s))));
      bold.setSelected(s.isBold());
      italic.setSelected(s.isItalic());
      alignLeft.setSelected(s.getTextAlignment() == TextBox.TEXT_ALIGN_LEFT);
      alignCenter.setSelected(s.getTextAlignment() == TextBox.TEXT_ALIGN_CENTER);
      alignRight.setSelected(s.getTextAlignment() == TextBox.TEXT_ALIGN_RIGHT);
      textColor.setColor(s.getTextColor());
      // For a line the text widgets still get their values but are disabled.
      for (JComponent c : new JComponent[] {fontLabel, fonts, sizeLabel, textSize, bold, italic,
          alignLeft, alignCenter, alignRight, textColorLabel, textColor})
        c.setEnabled(text);
    } finally {
      updating = false;
    }
  }

  /** A zero-gap flow row of buttons, so they form one toolbar group. */
  private static JPanel group(JComponent... buttons) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.setOpaque(false);
    for (JComponent b : buttons)
      panel.add(b);
    return panel;
  }

  private static final int PREFERRED_WIDTH = 196;

  @Override
  public Dimension getPreferredSize() {
    // Width is fixed at PREFERRED_WIDTH unless a size was set explicitly; the height stays what
    // the layout computes.
    Dimension d = super.getPreferredSize();
    if (!isPreferredSizeSet())
      d.width = PREFERRED_WIDTH;
    return d;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    // Caps the minimum width at PREFERRED_WIDTH so it never exceeds the preferred width.
    if (!isMinimumSizeSet())
      d.width = Math.min(d.width, PREFERRED_WIDTH);
    return d;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Removing first keeps a repeated addNotify, e.g. after re-parenting, from registering the
    // dispatcher twice.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys);
  }

  @Override
  public void removeNotify() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
    // Tells the filter the panel has left the screen, after key forwarding is already stopped.
    filter.closed();
    super.removeNotify();
  }

  /** Unregisters the key dispatcher in case {@link #removeNotify()} never runs. */
  void dispose() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
  }
}

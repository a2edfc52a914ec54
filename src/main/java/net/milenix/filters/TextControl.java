/*
 * Swing control panel for editing the style of the text box currently selected in a text filter
 * plugin. Widget listeners send each edit to the filter, mostly through changeStyle and for size
 * through setTextSize. sync() copies the selected box's state back into the widgets and sets which
 * ones are enabled. While sync() runs, the updating flag makes the listeners ignore the events it
 * causes. A key dispatcher is registered with the focus manager while the panel is in a
 * displayable hierarchy and passes keys from the panel's window to the filter. The set-as-default
 * button writes the box's style properties into preferences.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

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
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JFontComboBox;
import se.dradedex.component.RiverLayout2;
import se.dradedex.explorer.JPropertyPanel.JSmallLabel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;

/**
 * The controlPanel that appears in mileNix and allows to change
 * the properties of the text boxes and watermark
 */
public class TextControl extends ControlPanel {
	private static final long serialVersionUID = 2654787059978561742L;

	/**
	 * The plugin that owns the selection and receives every edit; it is also told closed() when
	 * the panel leaves its hierarchy.
	 */
	private final TextFilterPlugin filter;

	/** True while {@link #sync()} pushes model values into the fields, so their
	 *  change events do not write back to the model. */
	private boolean updating;

	private final JFontComboBox fonts = new JFontComboBox();
	/**
	 * Spinner ranges match the clamps sync() applies before setting values: size 1-2000, watermark
	 * 0-100, angle -360 to 360, distance 0-500.
	 */
	private final JSpinner size = spinner(24, 1, 2000);
	private final JToggleButton bold = new JToggleButton();
	private final JToggleButton italic = new JToggleButton();
	private final JToggleButton alignLeft = new JToggleButton();
	private final JToggleButton alignCenter = new JToggleButton();
	private final JToggleButton alignRight = new JToggleButton();
	private final JAlphaColorSelector textColor = new JAlphaColorSelector(Msg.getString(this, "filters.text.textColor"));
	private final JLabel textColorLabel = new JSmallLabel(Msg.getString(this, "filters.text.color"));

	/**
	 * Shown as a percentage, while the text box stores watermark strength on a 0-255 scale; the
	 * listeners and sync() convert between the two.
	 */
	private final JSpinner watermarkStrength = spinner(50, 0, 100);
	private final JLabel watermarkStrengthLabel = new JSmallLabel(Msg.getString(this, "filters.text.strength"));
	private final JLabel watermarkStrengthUnit = new JSmallLabel("%");
	private final JCheckBox watermark = new JSmallCheckBox(Msg.getString(this, "filters.text.watermark"));

	private final JCheckBox shadow = new JSmallCheckBox(Msg.getString(this, "filters.text.showShadow"));
	private final JSpinner shadowAngle = spinner(45, -360, 360);
	private final JSpinner shadowDistance = spinner(6, 0, 500);
	private final JAlphaColorSelector shadowColor = new JAlphaColorSelector(Msg.getString(this, "filters.text.shadowColor"));
	private final JLabel shadowAngleLabel = new JSmallLabel(Msg.getString(this, "filters.text.shadowAngle"));
	private final JLabel shadowDistanceLabel = new JSmallLabel(Msg.getString(this, "filters.text.shadowDistance"));
	private final JLabel shadowColorLabel = new JSmallLabel(Msg.getString(this, "filters.text.color"));
	private final JLabel shadowAngleUnit = new JSmallLabel("\u00b0");
	private final JLabel shadowDistanceUnit = new JSmallLabel("px");

	private final JCollapsiblePanel advancedPanel = new JCollapsiblePanel(Msg.getString(this, "filters.text.advanced"));
	private final JCollapsiblePanel shadowPanel = new JCollapsiblePanel(Msg.getString(this, "filters.text.shadow"));
	private final JButton setAsDefaultButton = new JButton(Msg.get("ui.setAsDefault"));

	/**
	 * Passes key events from this panel's window to the filter, except those
	 * meant for a text component or, when no text is being edited, for the
	 * widgets of this panel.
	 */
	private final KeyEventDispatcher keys = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// The dispatcher sees key events for the whole application, so it does nothing while
			// this panel is not on screen.
			if (!isShowing()) {
				return false;
			}
			Window window = SwingUtilities.getWindowAncestor(TextControl.this);
			Component source = e.getComponent();
			if (window == null || source == null) {
				return false;
			}
			// Ignores events from other windows, such as dialogs, so only keys typed in this
			// panel's window can reach the filter.
			if (source != window && SwingUtilities.getWindowAncestor(source) != window) {
				return false;
			}
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (owner instanceof JTextComponent) {
				return false; // don't steal keys from the text editing
			}
			// When no text is being edited, keys typed inside this panel belong
			// to its own widgets.
			if (!filter.isEditing()) {
				if (owner != null && SwingUtilities.isDescendingFrom(owner, TextControl.this)) {
					return false;
				}
			}
			// Whatever handleKey returns is returned to the focus manager, where true stops any
			// further dispatch of the event.
			return filter.handleKey(e);
		}
	};

	private static final int PREFERRED_WIDTH = 196;

	/**
	 * Builds and lays out the widgets, wires each one to the filter, then calls sync() once so the
	 * values and enabled states match the current selection.
	 */
	TextControl(TextFilterPlugin filter) {
		this.filter = filter;

		setLayout(new RiverLayout2());
		setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));

		bold.setText("B");
		bold.setFont(bold.getFont().deriveFont(Font.BOLD));
		bold.setToolTipText(Msg.getString(this, "filters.text.bold"));
		italic.setText("I");
		italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
		italic.setToolTipText(Msg.getString(this, "filters.text.italic"));
		alignLeft.setIcon(Icons.small("text-left"));
		alignCenter.setIcon(Icons.small("text-center"));
		alignRight.setIcon(Icons.small("text-right"));

		// The group keeps the three alignment buttons mutually exclusive; sync() still sets all
		// three explicitly from the box's alignment.
		ButtonGroup alignment = new ButtonGroup();
		alignment.add(alignLeft);
		alignment.add(alignCenter);
		alignment.add(alignRight);

		for (AbstractButton b : new AbstractButton[] { bold, italic, alignLeft, alignCenter, alignRight }) {
			// Non-focusable buttons leave the focus owner unchanged when clicked, which the key
			// dispatcher's focus-owner checks depend on.
			b.setFocusable(false);
			b.putClientProperty("JButton.buttonType", "toolBarButton");
		}
		// the single-letter buttons are made a little narrower
		for (AbstractButton b : new AbstractButton[] { bold, italic }) {
			Dimension d = b.getPreferredSize();
			b.setPreferredSize(new Dimension(d.width - 4, d.height));
		}

		// Font, bold and italic pass refit true to changeStyle; alignment, colour, watermark and
		// shadow changes pass false.
		fonts.addActionListener(e -> style(t -> t.setFont((String) fonts.getSelectedItem()), true));
		size.addChangeListener(e -> {
			if (!updating) {
				// Size goes to setTextSize instead of through style(), so this listener checks the
				// updating flag itself.
				filter.setTextSize(intValue(size));
			}
		});
		bold.addActionListener(e -> style(t -> t.setBold(bold.isSelected()), true));
		italic.addActionListener(e -> style(t -> t.setItalic(italic.isSelected()), true));
		alignLeft.addActionListener(e -> style(t -> t.setAlignment(TextBox.TEXT_ALIGN_LEFT), false));
		alignCenter.addActionListener(e -> style(t -> t.setAlignment(TextBox.TEXT_ALIGN_CENTER), false));
		alignRight.addActionListener(e -> style(t -> t.setAlignment(TextBox.TEXT_ALIGN_RIGHT), false));
		// Colour selectors report through property changes, so colorChanged drops events that
		// leave colour and alpha unchanged.
		textColor.addPropertyChangeListener(e -> colorChanged(textColor, t -> {
			t.setTextColor(opaque(textColor.getColor()));
			t.setTextStrength(textColor.getColor().getAlpha());
		}));
		// Percent to 0-255: 50% gives 50 * 255 / 100f = 127.5, rounded to 128; sync() maps 128
		// back to 50.
		watermarkStrength.addChangeListener(e -> style(t -> t.setWatermarkStrength(Math.round(intValue(watermarkStrength) * 255 / 100f)), false));
		watermark.addActionListener(e -> {
			style(t -> t.setShowWatermark(watermark.isSelected()), false);
			// A full sync is needed because the watermark flag also decides whether the text
			// colour, watermark strength and shadow controls are enabled.
			sync();
		});
		shadow.addActionListener(e -> {
			style(t -> t.setShowShadow(shadow.isSelected()), false);
			// Only the enabled state of the shadow detail controls depends on this checkbox, so a
			// full sync is not needed.
			enableShadow();
		});
		shadowAngle.addChangeListener(e -> style(t -> t.setShadowAngle(intValue(shadowAngle)), false));
		shadowDistance.addChangeListener(e -> style(t -> t.setShadowDistance(intValue(shadowDistance)), false));
		shadowColor.addPropertyChangeListener(e -> colorChanged(shadowColor, t -> {
			t.setShadowColor(opaque(shadowColor.getColor()));
			t.setShadowStrength(shadowColor.getColor().getAlpha());
		}));
		setAsDefaultButton.addActionListener(this::setAsDefault);
		setAsDefaultButton.setToolTipText(Msg.getString(this, "filters.text.setAsDefaultHint"));

		add("p", new JSmallLabel(Msg.getString(this, "filters.text.font")));
		// width of the font list scales with its font size
		fonts.setPreferredSize(new Dimension(8 * fonts.getFont().getSize(), fonts.getPreferredSize().height));
		add("tab hfill", fonts);

		add("br", new JSmallLabel(Msg.getString(this, "filters.text.size")));
		add("tab", size);

		add(group(bold, italic));
		add("br tab", group(alignLeft, alignCenter, alignRight));

		add("br", textColorLabel);
		add("tab", textColor);

		// --- Advanced ---------------------------------------------------------
		JComponent advanced = advancedPanel.getContentPanel();
		advanced.setLayout(new RiverLayout2());
		advanced.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 0));

		advanced.add(watermark);
		advanced.add("br", watermarkStrengthLabel);
		advanced.add("tab", watermarkStrength);
		advanced.add(watermarkStrengthUnit);
		advanced.add("br", setAsDefaultButton);

		// --- Shadow -----------------------------------------------------------
		JComponent shadows = shadowPanel.getContentPanel();
		shadows.setLayout(new RiverLayout2());
		shadows.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 0));

		shadows.add(shadow);
		shadows.add("br", shadowAngleLabel);
		shadows.add("tab", shadowAngle);
		shadows.add(shadowAngleUnit);
		shadows.add("br", shadowDistanceLabel);
		shadows.add("tab", shadowDistance);
		shadows.add(shadowDistanceUnit);
		shadows.add("br", shadowColorLabel);
		shadows.add("tab", shadowColor);

		add("p hfill", advancedPanel);
		add("br hfill", shadowPanel);
		add("p hfill", new HintText(Msg.getString(this, "filters.text.hint")));

		sync();
	}

	/** A spinner with a fixed digit width, committing every parseable keystroke. */
	private static JSpinner spinner(int value, int min, int max) {
		// Step size 1; the spinner's value is clamped to min and max only when it is changed
		// through the spinner.
		JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
		JComponent editor = s.getEditor();
		if (editor instanceof JSpinner.DefaultEditor) {
			JFormattedTextField field = ((JSpinner.DefaultEditor) editor).getTextField();
			field.setColumns(3);
			if (field.getFormatter() instanceof DefaultFormatter) {
				((DefaultFormatter) field.getFormatter()).setCommitsOnValidEdit(true);
			}
		}
		return SmallFonts.apply(s);
	}

	private static int intValue(JSpinner s) {
		// Assumes a number model, which every spinner built by spinner() has.
		return ((Number) s.getValue()).intValue();
	}

	/** Applies a style change to the current selection, unless it was caused by
	 *  {@link #sync()} pushing the model into the fields. */
	private void style(Consumer<TextBox> change, boolean refit) {
		if (!updating) {
			filter.changeStyle(change, refit);
		}
	}

	/**
	 * Feeds a colour selector back into the model, but only when its colour
	 * (including alpha) differs from the selected text box's current one.
	 */
	private void colorChanged(JColorSelector selector, Consumer<TextBox> change) {
		// Without a selection there is no stored colour to compare against, so the event is
		// dropped.
		if (updating || filter.getSelected() == null || selector.getColor() == null) {
			return;
		}
		TextBox t = filter.getSelected();
		// Builds the stored colour with alpha the same way sync() does. For example, red with text
		// strength 200 becomes (255,0,0,200), and a selector holding that exact colour causes no
		// style change.
		Color now = selector == textColor
			? withAlpha(t.getTextColor(), t.getTextStrength())
			: withAlpha(t.getShadowColor(), t.getShadowStrength());
		if (!selector.getColor().equals(now)) {
			style(change, false);
		}
	}

	/** The RGB of {@code c}, fully opaque. */
	private static Color opaque(Color c) {
		// Masking with 0xFFFFFF drops the alpha byte, and Color(int) then treats the value as
		// opaque, so 0x80FF0000 becomes opaque 0xFF0000. The alpha is stored separately as
		// strength.
		return new Color(c.getRGB() & 0xFFFFFF);
	}

	/** {@code c} at {@code alpha}, clamped into 0-255. */
	private static Color withAlpha(Color c, int alpha) {
		// Out-of-range strengths are clamped, for example 300 to 255 and -5 to 0, since Color
		// rejects alpha outside 0-255.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	/** Pushes the current selection's state into the widgets without echoing. */
	void sync() {
		// Resetting the flag in finally ensures an exception here cannot leave updating stuck at
		// true, which would silently drop every later edit.
		updating = true;
		try {
			TextBox t = filter.getSelected();
			boolean on = t != null;
			for (JComponent c : new JComponent[] { fonts, size, bold, italic, alignLeft, alignCenter,
					alignRight, textColor, textColorLabel, watermark, setAsDefaultButton }) {
				// With no selection every style widget is disabled, and the values shown are left
				// as they were.
				c.setEnabled(on);
			}
			if (t != null) {
				fonts.setSelectedItem(t.getFont());
				// Clamped to the spinner's own range so an out-of-range stored value is not shown
				// unchanged.
				size.setValue(Math.max(1, Math.min(2000, t.getTextSize())));
				bold.setSelected(t.isBold());
				italic.setSelected(t.isItalic());
				alignLeft.setSelected(t.getAlignment() == TextBox.TEXT_ALIGN_LEFT);
				alignCenter.setSelected(t.getAlignment() == TextBox.TEXT_ALIGN_CENTER);
				alignRight.setSelected(t.getAlignment() == TextBox.TEXT_ALIGN_RIGHT);
				textColor.setColor(withAlpha(t.getTextColor(), t.getTextStrength()));
				// 0-255 to percent: 128 gives 128 * 100 / 255f = 50.2, rounded to 50.
				watermarkStrength.setValue(Math.max(0, Math.min(100, Math.round(t.getWatermarkStrength() * 100 / 255f))));
				watermark.setSelected(t.isShowWatermark());
				shadow.setSelected(t.isShowShadow());
				shadowAngle.setValue(Math.max(-360, Math.min(360, t.getShadowAngle())));
				shadowDistance.setValue(Math.max(0, Math.min(500, t.getShadowDistance())));
				shadowColor.setColor(withAlpha(t.getShadowColor(), t.getShadowStrength()));
				// the text colour is disabled while the box is shown as a watermark
				textColor.setEnabled(!t.isShowWatermark());
				textColorLabel.setEnabled(!t.isShowWatermark());
			}
			// watermark strength is editable only on a watermark
			boolean watermarked = on && t.isShowWatermark();
			watermarkStrength.setEnabled(watermarked);
			watermarkStrengthLabel.setEnabled(watermarked);
			watermarkStrengthUnit.setEnabled(watermarked);
			enableShadow();
		} finally {
			updating = false;
		}
	}

	/**
	 * Shadow controls are usable only when a box is selected, it is not a watermark, and the
	 * checkbox is ticked. The method reads shadow.isSelected(), so in sync() it runs after the
	 * checkbox has been set.
	 */
	private void enableShadow() {
		TextBox t = filter.getSelected();
		boolean available = t != null && !t.isShowWatermark();
		shadow.setEnabled(available);
		boolean on = available && shadow.isSelected();
		for (JComponent c : new JComponent[] { shadowAngle, shadowAngleLabel, shadowAngleUnit,
				shadowDistance, shadowDistanceLabel, shadowDistanceUnit, shadowColor, shadowColorLabel }) {
			c.setEnabled(on);
		}
	}

	/**
	 * Persists the selected text box's style as the default for future text
	 * boxes. A plain click replaces the stored defaults; Alt+click only clears
	 * them.
	 */
	private void setAsDefault(ActionEvent ae) {
		TextBox t = filter.getSelected();
		if (t == null) {
			return;
		}
		try {
			// Properties are read from the box before the stored defaults are cleared.
			Properties p = BeanBinder.getProperties(t);

			Preferences defaults = TextBox.defaultsNode();
			// Clearing happens before the Alt check, which is how Alt+click ends with empty
			// defaults.
			defaults.clear();

			if ((ae.getModifiers() & ActionEvent.ALT_MASK) != 0) {
				return;
			}
			// Only the keys in STYLE_PROPERTIES are stored; other bean properties and null values
			// are skipped, and values are stored as their toString() text.
			for (String key : TextBox.STYLE_PROPERTIES) {
				Object val = p.get(key);
				if (val != null) {
					defaults.put(key, val.toString());
				}
			}
		} catch (Exception ex) {
			// Failures from reading the bean or from the preferences store are printed and not
			// passed on to the caller.
			ex.printStackTrace(System.out);
		}
	}

	private static JPanel group(JComponent... buttons) {
		// Zero gaps place the grouped buttons directly next to each other in one row.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setOpaque(false);
		for (JComponent b : buttons) {
			panel.add(b);
		}
		return panel;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (!isPreferredSizeSet()) {
			// Unless a preferred size was set explicitly, the width is fixed at 196 and only the
			// height comes from the layout.
			d.width = PREFERRED_WIDTH;
		}
		return d;
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		if (!isMinimumSizeSet()) {
			// Unless set explicitly, the minimum width is capped at 196 so it never exceeds the
			// preferred width.
			d.width = Math.min(d.width, PREFERRED_WIDTH);
		}
		return d;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Removing before adding ensures a second addNotify still leaves exactly one registration
		// of the dispatcher.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys);
	}

	@Override
	public void removeNotify() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
		// The dispatcher is removed first, so no key reaches the filter after it has been told it
		// is closed.
		filter.closed();
		super.removeNotify();
	}

	/**
	 * Unregisters the dispatcher without calling filter.closed(), unlike removeNotify.
	 */
	void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
	}

}

/*
 * Builds the adjustment panel out of ten identical sliders, each tied to one getter/setter pair of
 * the plugin. User edits flow from a slider's action listener through the plugin's adjust call
 * into the setter. Changes made on the plugin side (auto, reset, use last, construction) flow back
 * through sync, which rewrites every slider while the updating flag mutes their listeners. The
 * header buttons are not laid out in this panel but handed to the enclosing panel through a client
 * property.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.milenix.filters.components.ExtendedSlider;
import net.milenix.filters.components.SmallFonts;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * The control panel for {@link AdjustPlugin}: ten adjustment sliders grouped into "Light" and
 * "Color" sections, with the white-balance eyedropper sharing the warmth row, a collapsed
 * "Advanced" section for Whites/Blacks, and the header actions (use last, auto, reset). The
 * advanced section expands itself whenever Whites or Blacks are non-zero.
 */
final class AdjustControl extends FilterControl {

	private static final long serialVersionUID = 1L;

	/** The width of the sliders. */
	private static final int ADJUST_SLIDER_WIDTH = 104;

	/**
	 * The plugin every slider reads from and writes to; it is also asked for the neutral, picking
	 * and last-settings states that drive the buttons.
	 */
	private final AdjustPlugin adjust;

	private final ExtendedSlider brightness;
	private final ExtendedSlider contrast;
	private final ExtendedSlider highlights;
	private final ExtendedSlider shadows;
	private final ExtendedSlider saturation;
	private final ExtendedSlider vibrance;
	private final ExtendedSlider warmth;
	private final ExtendedSlider tint;
	private final ExtendedSlider whites;
	private final ExtendedSlider blacks;
	private final JCollapsiblePanel advanced;

	private final JToggleButton eyedropper = new JToggleButton(Icons.get(AdjustControl.class, "icons/eyedropper.svg", Icons.SMALL));
	private final JPlainButton auto = new JPlainButton(Msg.getString(this, "filters.adjust.auto"), Icons.get(AdjustControl.class, "icons/wand.svg", Icons.SMALL));
	private final JPlainButton useLast = new JPlainButton(Icons.small("paste"));
	private final JPlainButton reset = new JPlainButton(Icons.small("reset"));

	/**
	 * True only while sync is writing plugin values into the sliders; the slider listeners return
	 * early on it, so programmatic updates are not fed back into the plugin as edits.
	 */
	private boolean updating;

	/** How far consecutive rows in a section overlap vertically. */
	private static final int ROW_OVERLAP = 3;

	AdjustControl(AdjustPlugin adjust) {
		this.adjust = adjust;
		init(adjust);

		setLayout(new RiverLayout2());
		setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));

		// Each slider gets the getter used to skip no-op edits and the setter applied on user
		// edits.
		brightness = slider(adjust::getBrightness, adjust::setBrightness);
		contrast = slider(adjust::getContrast, adjust::setContrast);
		highlights = slider(adjust::getHighlights, adjust::setHighlights);
		shadows = slider(adjust::getShadows, adjust::setShadows);
		saturation = slider(adjust::getSaturation, adjust::setSaturation);
		vibrance = slider(adjust::getVibrance, adjust::setVibrance);
		warmth = slider(adjust::getWarmth, adjust::setWarmth);
		tint = slider(adjust::getTint, adjust::setTint);
		whites = slider(adjust::getWhites, adjust::setWhites);
		blacks = slider(adjust::getBlacks, adjust::setBlacks);

		JCollapsiblePanel light = section("filters.adjust.light");
		JComponent l = light.getContentPanel();
		row(l, "filters.adjust.brightness", brightness, null);
		row(l, "filters.adjust.contrast", contrast, null);
		row(l, "filters.adjust.highlights", highlights, null);
		row(l, "filters.adjust.shadows", shadows, null);

		JCollapsiblePanel color = section("filters.adjust.color");
		JComponent c = color.getContentPanel();
		row(c, "filters.adjust.saturation", saturation, null);
		row(c, "filters.adjust.vibrance", vibrance, null);
		eyedropper.setToolTipText(Msg.getString(this, "filters.adjust.eyedropper"));
		eyedropper.putClientProperty("JButton.buttonType", "toolBarButton");
		eyedropper.setFocusable(false);
		// Selecting the toggle switches the plugin's picking mode on and deselecting switches it
		// off; sync later mirrors the plugin's isPicking back onto the toggle.
		eyedropper.addActionListener(e -> adjust.setPicking(eyedropper.isSelected()));
		// The eyedropper is the accessory on the warmth label's line, so it sits beside the label
		// rather than beside the slider.
		row(c, "filters.adjust.warmth", warmth, eyedropper);
		gap(c);
		// Each colour bar follows a gap under its slider and sits on its own line, marking what
		// the slider's two ends mean.
		c.add("br", new GradientBar(new Color(0x4A90D9), new Color(0xE8A33C)));
		row(c, "filters.adjust.tint", tint,  null);
		gap(c);
		c.add("br", new GradientBar(new Color(0x4CAF50), new Color(0xC2459B)));

		advanced = section("filters.adjust.advanced");
		// Starts collapsed although section expands by default; sync, run at the end of this
		// constructor, reopens it if Whites or Blacks are already non-zero.
		advanced.setExpanded(false);
		JComponent adv = advanced.getContentPanel();
		row(adv, "filters.adjust.whites", whites, null);
		row(adv, "filters.adjust.blacks", blacks, null);

		auto.setToolTipText(Msg.getString(this, "filters.adjust.autoHint"));
		// Each header action can change several plugin values at once, so sync follows to push
		// them all into the sliders and refresh the button states.
		auto.addActionListener(e -> { adjust.auto(); sync(); });

		reset.setToolTipText(Msg.getString(this, "filters.adjust.resetHint"));
		reset.getAccessibleContext().setAccessibleName(Msg.getString(this, "filters.adjust.reset"));
		reset.addActionListener(e -> { adjust.reset(); sync(); });

		useLast.setToolTipText(Msg.getString(this, "filters.adjust.useLastHint"));
		useLast.addActionListener(e -> { adjust.useLast(); sync(); });

		// The header actions, right-aligned, handed to the enclosing panel's header
		JPanel header = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		header.setOpaque(false);
		header.add(useLast);
		header.add(auto);
		header.add(reset);
		// The header is not added to this panel's layout; it is only stored under this client
		// property for the enclosing collapsible panel to pick up.
		this.putClientProperty("JCollapsiblePanel.headerComponent", header);

		add("hfill", light);
		add("br hfill", color);
		add("br hfill", advanced);

		// Loads the plugin's current values into the freshly built sliders, which all start at
		// zero.
		sync();
	}

	/** One collapsible section, expanded by default. */
	private JCollapsiblePanel section(String key) {
		JCollapsiblePanel p = new JCollapsiblePanel(Msg.getString(this, key));
		// A negative vertical gap of ROW_OVERLAP pulls consecutive rows 3 pixels closer together.
		p.getContentPanel().setLayout(new RiverLayout2(0, -ROW_OVERLAP));
		p.getContentPanel().setBorder(BorderFactory.createEmptyBorder(2, 9, 5, 0));
		p.setExpanded(true);
		return p;
	}

	/** One control row: a small label, an optional accessory beside it, and the slider below;
	 *  rows after the first are preceded by a gap. */
	private void row(JComponent panel, String key, ExtendedSlider slider, JComponent extra) {
		// A section's first row is detected by its empty content panel; it gets no gap and no line
		// break, while every later row starts with a gap line and a break before its label.
		boolean first = panel.getComponentCount() == 0;
		if (!first) gap(panel);
		panel.add(first ? "" : "br", new JPropertyPanel.JSmallLabel(Msg.getString(this, key)));
		// Added without a constraint, so the accessory stays on the label's line; the slider's
		// break then puts the slider below both.
		if (extra != null) panel.add(extra);
		panel.add("br", slider);
	}

	private static void gap(JComponent panel) {
		panel.add("br", Box.createVerticalStrut(6));
	}

	/**
	 * A warmth/tint-style track: a smooth rounded gradient whose ends carry the meaning,
	 * inset from both sides.
	 */
	private static final class GradientBar extends JComponent {

		private static final long serialVersionUID = 1L;

		private final Color from;

		private final Color to;

		GradientBar(Color from, Color to) {
			this.from = from;
			this.to = to;
			// Same preferred width as the sliders so the bar lines up under its slider; it is 4
			// pixels tall.
			setPreferredSize(new Dimension(ADJUST_SLIDER_WIDTH, 4));
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int inset = 7;
				g.setPaint(new GradientPaint(inset, 0, from, getWidth() - inset, 0, to));
				// Using the height as both arc sizes gives fully round ends; a 104-pixel-wide bar
				// fills x 7 to 97, and the gradient spans exactly that range.
				g.fillRoundRect(inset, 0, getWidth() - 2 * inset, getHeight(), getHeight(), getHeight());
			} finally {
				g.dispose();
			}
		}
	}

	/** A slider bound to the plugin's getter and setter. */
	private ExtendedSlider slider(IntSupplier get, IntConsumer set) {
		// Every slider runs from -100 to 100 and starts at 0, the same range that set clamps to.
		ExtendedSlider s = new ExtendedSlider(SwingConstants.HORIZONTAL, -100, 100, 0);
		s.getSlider().setPaintTicks(false);
		s.getSlider().putClientProperty("JSlider.isFilled", Boolean.FALSE);
		// No value fill, just the plain track
		s.getSlider().putClientProperty("FlatLaf.style", "trackValueColor: $Slider.trackColor");
		s.getSlider().setPaintLabels(false);
		s.setSliderWidth(ADJUST_SLIDER_WIDTH);
		// With the reset button removed, the double-click handler below is the per-slider way back
		// to zero.
		s.removeResetButton();
		SmallFonts.apply(s);
		s.addActionListener(e -> {
			// Ignores events raised while sync writes values, and events whose value already
			// equals the plugin's, so the plugin only sees real edits.
			if (updating || s.getValue() == get.getAsInt()) return;
			// The setter runs inside the plugin's adjust call, passed as a Runnable; reset is then
			// enabled or disabled from the new neutral state.
			adjust.adjust(() -> set.accept(s.getValue()));
			reset.setEnabled(!adjust.isNeutral());
		});
		s.getSlider().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click sets the inner slider straight to 0.
				if (e.getClickCount() == 2) s.getSlider().setValue(0);
			}
		});
		return s;
	}

	void sync() {
		// The flag is cleared in finally, so an exception while reading the plugin cannot leave
		// every slider listener muted.
		updating = true;
		try {
			set(brightness, adjust.getBrightness());
			set(contrast, adjust.getContrast());
			set(highlights, adjust.getHighlights());
			set(shadows, adjust.getShadows());
			set(saturation, adjust.getSaturation());
			set(vibrance, adjust.getVibrance());
			set(warmth, adjust.getWarmth());
			set(tint, adjust.getTint());
			set(whites, adjust.getWhites());
			set(blacks, adjust.getBlacks());
			// Reveal the advanced section whenever it holds edits
			if (adjust.getWhites() != 0 || adjust.getBlacks() != 0) advanced.setExpanded(true);
			// Toggle, reset and use-last states are rederived from the plugin on every sync rather
			// than tracked in this panel.
			eyedropper.setSelected(adjust.isPicking());
			reset.setEnabled(!adjust.isNeutral());
			// A static check, so whether last settings exist is not tied to this plugin instance.
			useLast.setEnabled(AdjustPlugin.hasLast());
		} finally {
			updating = false;
		}
	}

	private static void set(ExtendedSlider s, int value) {
		// Clamps before writing, so a plugin value of 130 shows as 100; the text field is then
		// filled from the slider's own value so both display the same number.
		s.getSlider().setValue(Math.max(-100, Math.min(100, value)));
		s.getTextField().setText(Integer.toString(s.getSlider().getValue()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
	}
}

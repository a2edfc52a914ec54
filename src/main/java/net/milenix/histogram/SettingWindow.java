/*
 * Shows a fixed-size dialog of histogram settings, made visible by the constructor itself. Each
 * control writes its choice to the given Preferences as soon as it changes. The visual style and
 * curve colour are also pushed onto the JHistogram at once, while view mode, undocked and
 * remember-location are only stored. The preferences are flushed when the window is disposed.
 */
package net.milenix.histogram;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Msg;

/**
 * The histogram's settings. Each change is stored in the preferences that JHistogramPanel reads
 * at start, and what the histogram shows is applied to it at once.
 */
public class SettingWindow extends JDialog
{
	private final Preferences prefs;
	private final JHistogram histogram;

	public SettingWindow(Frame frame, String title, Preferences prefs, JHistogram histogram)
	{
		super(frame, title);
		this.prefs = prefs;
		this.histogram = histogram;

		// the view mode shown at start
		JComboBox<ViewMode> viewModeBox = new JComboBox<ViewMode>(ViewMode.values());
		// ViewMode.valueOf throws IllegalArgumentException if the stored name matches no constant;
		// luminance is used only when the key is absent.
		viewModeBox.setSelectedItem(ViewMode.valueOf(prefs.get("viewMode", ViewMode.luminance.name())));
		viewModeBox.addActionListener(e -> prefs.put("viewMode", ((ViewMode) viewModeBox.getSelectedItem()).name()));

		// how the RGB overlay mixes its channels
		JRadioButton photoshop = new JRadioButton(Msg.getString(this, "settings.photoshop"));
		JRadioButton iPhoto = new JRadioButton(Msg.getString(this, "settings.iPhoto"));
		// This pair starts from the histogram's current style, not from the stored preference,
		// unlike the curve colour below.
		group(photoshop, iPhoto, histogram.getVisualStyle() == JHistogram.VisualStyle.photoshop);
		photoshop.addActionListener(e -> setVisualStyle(JHistogram.VisualStyle.photoshop));
		iPhoto.addActionListener(e -> setVisualStyle(JHistogram.VisualStyle.iPhoto));

		// white or black curves
		JRadioButton white = new JRadioButton(Msg.getString(this, "settings.white"));
		JRadioButton black = new JRadioButton(Msg.getString(this, "settings.black"));
		// Curves start white when no preference has been stored.
		group(white, black, prefs.getBoolean("white_style", true));
		white.addActionListener(e -> setWhiteStyle(true));
		black.addActionListener(e -> setWhiteStyle(false));

		JCheckBox undocked = new JCheckBox(Msg.getString(this, "settings.undocked"), prefs.getBoolean("default_undocked", false));
		undocked.addActionListener(e -> prefs.putBoolean("default_undocked", undocked.isSelected()));
		JCheckBox remember = new JCheckBox(Msg.getString(this, "settings.rememberLocation"), prefs.getBoolean("remember_location", true));
		remember.addActionListener(e -> prefs.putBoolean("remember_location", remember.isSelected()));

		JButton close = new JButton(Msg.getString(this, "settings.close"));
		close.addActionListener(e -> dispose());

		JPanel panel = new JPanel(new RiverLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JLabel(Msg.getString(this, "settings.viewMode")));
		panel.add("tab", viewModeBox);
		panel.add("br", new JLabel(Msg.getString(this, "settings.visualStyle")));
		panel.add("tab", photoshop);
		panel.add(iPhoto);
		panel.add("br", new JLabel(Msg.getString(this, "settings.curves")));
		panel.add("tab", white);
		panel.add(black);
		panel.add("p", undocked);
		panel.add("br", remember);
		panel.add("p center", close);
		add(panel);

		// kept on disk when the window closes
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// windowClosed runs after dispose, whether it comes from the Close button or the title
		// bar, since DISPOSE_ON_CLOSE is set.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				try
				{
					// Forces the puts above out to the backing store now, rather than whenever the
					// Preferences implementation chooses.
					prefs.flush();
				} catch (BackingStoreException ex)
				{
					// the preferences are written at exit then
				}
			}
		});
		// Enter anywhere in the dialog presses Close.
		getRootPane().setDefaultButton(close);
		pack();
		setResizable(false);
		setLocationRelativeTo(frame);
		// Shown last, after pack and placement, so the dialog appears already sized and centred
		// over the frame.
		setVisible(true);
	}

	/**
	 * One ButtonGroup makes selecting either button deselect the other; first is selected when
	 * firstSelected is true, else second.
	 */
	private static void group(JRadioButton first, JRadioButton second, boolean firstSelected)
	{
		ButtonGroup group = new ButtonGroup();
		group.add(first);
		group.add(second);
		(firstSelected ? first : second).setSelected(true);
	}

	private void setVisualStyle(JHistogram.VisualStyle style)
	{
		prefs.put("visual_style", style.name());
		histogram.setVisualStyle(style);
	}

	private void setWhiteStyle(boolean whiteStyle)
	{
		prefs.putBoolean("white_style", whiteStyle);
		// The colour style is static in ViewMode, so every histogram drawing a non-channel mode
		// picks up the new colour, not only this one.
		ViewMode.setColorStyle(whiteStyle ? Color.white : Color.black);
		// drawn again in the new colour
		histogram.setViewMode(histogram.getViewMode());
	}
}

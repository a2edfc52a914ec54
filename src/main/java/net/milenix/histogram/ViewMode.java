package net.milenix.histogram;

import java.awt.Color;

import se.dradedex.milenix.Msg;

/**
 * What JHistogram draws: the luminance, the sum of the three channels, the three channels over
 * each other, or one channel.
 */
public enum ViewMode
{
	luminance(null), rgb(null), rgbOverlay(null), red(Color.red), green(Color.green), blue(Color.blue);

	/** The colour of the modes that show no single channel: white or black curves. */
	private static Color colorStyle = Color.white;

	private final Color color;

	private ViewMode(Color color)
	{
		this.color = color;
	}

	/**
	 * A channel's own colour, else the colour style.
	 */
	public Color getColor()
	{
		return color != null ? color : colorStyle;
	}

	public static void setColorStyle(Color color)
	{
		colorStyle = color;
	}

	/**
	 * The readable text the combo shows.
	 */
	@Override
	public String toString()
	{
		return Msg.getString(ViewMode.class, "viewMode." + name());
	}
}

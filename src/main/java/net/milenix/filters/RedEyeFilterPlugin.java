package net.milenix.filters;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Removes red eyes: each circle drawn over an eye turns its clearly red pixels into a dark
 * neutral. Pixels that are not red enough, and everything outside the circles, stay as they were.
 */
public class RedEyeFilterPlugin extends MultipleResizableCirclePanel {

	private static final long serialVersionUID = 4425069417338207710L;

	protected transient RedEyeControl redEyeControl;

	/**
	 * How many times red must exceed the mean of green and blue for a pixel to count as red eye.
	 * Skin is usually below 1.7, a flash-lit pupil well above 2.
	 */
	protected double value1 = 2.0;

	/**
	 * How far (0 to 255) red must lie above the larger of green and blue, so that dark, nearly
	 * black pixels with a faint red cast are left alone.
	 */
	protected double value2 = 40;

	/**
	 * The largest difference (0 to 255) allowed between green and blue. A red pupil has them close
	 * together; skin, lips and wood have much more green than blue.
	 */
	protected double maxGap = 40;

	public RedEyeFilterPlugin() {
		super();
		name = Msg.getString(this, "filters.redEye.name");
		shortName = Msg.getString(this, "filters.redEye.shortName");
		icon = Icons.small("red-eye");
		author = "Alex Sample";
		version = "1.0";
		description = Msg.getString(this, "filters.redEye.description");
		category = FilterProperties.FilterCategory.OTHER;
		emptyClickCreatesNewObject = true;
	}

	@Override
	public JPanel getControls() {
		if (redEyeControl == null) {
			redEyeControl = new RedEyeControl(this);
			// handed on, so the panel tells it of new and removed circles
			multipleResizableCircleControl = redEyeControl;
			multipleResizableObjectControl = redEyeControl;
			// fills the fields with the current values
			redEyeControl.adjustResizableObject(resizableObject);
		}
		return redEyeControl;
	}

	/**
	 * The last circle is not removed but made untouched again, so it no longer shows or renders.
	 */
	@Override
	public boolean removeObject() {
		if (objectVector.size() == 1 && !resizableObject.isInitial()) {
			resizableObject.setInitial(true);
			renderPreview();
			return true;
		}
		return super.removeObject();
	}

	/**
	 * A circle drawn or changed by the mouse can be removed, so the buttons are checked again.
	 */
	@Override
	public void mouseReleased(MouseEvent event) {
		super.mouseReleased(event);
		checkButtons();
	}

	/**
	 * The full-size render applies the same circles as the preview.
	 */
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		return renderPreview(bi);
	}

	@Override
	protected BufferedImage renderObject(ResizableObject object, BufferedImage bi) {
		if (object.isInitial()) {
			return bi;
		}
		ResizableCircle circle = (ResizableCircle) object;
		int w = bi.getWidth();
		int h = bi.getHeight();
		// Same pixel mapping as the outline: fractions of width-1 and height-1, radius by width.
		double cx = circle.getOutX1() * (w - 1);
		double cy = circle.getOutY1() * (h - 1);
		double r = circle.getRadiusOut() * (w - 1);
		int minX = Math.max(0, (int) Math.floor(cx - r));
		int maxX = Math.min(w - 1, (int) Math.ceil(cx + r));
		int minY = Math.max(0, (int) Math.floor(cy - r));
		int maxY = Math.min(h - 1, (int) Math.ceil(cy + r));
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r) {
					continue;
				}
				int argb = bi.getRGB(x, y);
				int red = (argb >> 16) & 0xff;
				int green = (argb >> 8) & 0xff;
				int blue = argb & 0xff;
				if (isRedEye(red, green, blue)) {
					// A dark neutral at the level of the other two channels keeps the pupil's
					// shading and its catch light.
					int grey = (green + blue) / 2;
					bi.setRGB(x, y, (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey);
				}
			}
		}
		return bi;
	}

	/**
	 * Whether red clearly dominates green and blue, by value1, value2 and maxGap.
	 */
	protected boolean isRedEye(int red, int green, int blue) {
		return red >= value1 * (green + blue) / 2d
				&& red - Math.max(green, blue) >= value2
				&& Math.abs(green - blue) <= maxGap;
	}

	@Override
	public void dispose() {
		super.dispose();
		redEyeControl = null;
	}

	public double getValue1() {
		return value1;
	}

	public void setValue1(double value1) {
		this.value1 = value1;
	}

	public void adjustValue1(double value1) {
		this.value1 = value1;
		renderPreview();
	}

	public double getValue2() {
		return value2;
	}

	public void setValue2(double value2) {
		this.value2 = value2;
	}

	public void adjustValue2(double value2) {
		this.value2 = value2;
		renderPreview();
	}

	public double getMaxGap() {
		return maxGap;
	}

	public void setMaxGap(double maxGap) {
		this.maxGap = maxGap;
	}

	public void adjustMaxGap(double maxGap) {
		this.maxGap = maxGap;
		renderPreview();
	}
}

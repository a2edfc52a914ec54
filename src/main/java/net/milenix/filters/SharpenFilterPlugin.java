/*
 * Sharpens an image with a 3x3 convolution whose weight comes from a strength of 0..100. Its panel
 * is a SliderControl created on first request that reads strength through getStrength and writes
 * it through adjustStrength, which clamps and re-renders.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

public class SharpenFilterPlugin extends BasicFilter {

  private static final long serialVersionUID = 1720559385062856569L;

  public static final int DEFAULT_STRENGTH = 30;

  protected int strength = DEFAULT_STRENGTH;

  /**
   * Created lazily in getControls() and then reused.
   */
  protected transient SliderControl control;

  public SharpenFilterPlugin() {
    name = Msg.getString(this, "filters.sharpen.name");
    shortName = Msg.getString(this, "filters.sharpen.shortName");
    icon = Icons.small("sharpen");
    author = "Alex Sample";
    version = "1.0";
    description = Msg.getString(this, "filters.sharpen.description");
    category = FilterProperties.FilterCategory.OTHER;
    prescale = false;
    postscale = true;
  }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // Zero or a negative value (setStrength stores one unclamped) returns the input image itself.
    if (strength <= 0)
      return bi;
    // With the default 30, k = 0.3: center 2.2 and four neighbors -0.3, weights summing to 1, so
    // flat areas keep their brightness.
    float k = strength / 100f;
    Kernel kernel =
        new Kernel(3, 3, new float[] {0, -k, 0, -k, 1 + 4 * k, -k, 0, -k, 0});
    // EDGE_NO_OP copies border pixels unchanged, and a null destination makes filter() allocate a
    // new image.
    BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    return op.filter(bi, null);
  }

  @Override
  public JPanel getControls() {
    if (control == null)
      control = new SliderControl(this, "filters.blur.strength", 0, 100,
          this::getStrength, this::adjustStrength);
    return control;
  }

  public int getStrength() {
    return strength;
  }

  /** Bean setter; sets the value without clamping or re-rendering. */
  public void setStrength(int strength) {
    this.strength = strength;
  }

  public void adjustStrength(int strength) {
    // Clamps to the slider's 0..100, e.g. 120 becomes 100, then calls the no-argument
    // renderImage().
    this.strength = Math.max(0, Math.min(100, strength));
    renderImage();
  }

}

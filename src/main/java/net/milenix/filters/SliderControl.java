/*
 * A labelled horizontal slider bound to one int setting through a getter and a setter. It starts
 * at the getter's value clamped to min..max and, on each slider action, passes the new value to
 * the setter only when it differs from the getter's.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.milenix.Msg;

/** Generic slider control for a single int setting within a given range. */
public class SliderControl extends FilterControl {
  private static final long serialVersionUID = 1L;
  private final ExtendedSlider slider;
  private final IntSupplier get;
  private final IntConsumer set;

  public SliderControl(BasicFilter tool, String labelKey, int min, int max, IntSupplier get,
      IntConsumer set) {
    this.get = get;
    this.set = set;
    init(tool);
    // Clamps the starting value, e.g. a getter returning 150 with range 0..100 starts the slider
    // at 100.
    slider = new ExtendedSlider(SwingConstants.HORIZONTAL, min, max, Math.max(min, Math.min(max, get.getAsInt())));
    slider.getSlider().setPaintLabels(false);
    // Major ticks every quarter of the range, minor ticks every fifth of that, each at least 1:
    // range 0..100 gives 25 and 5.
    int major = Math.max(1, (max - min) / 4);
    slider.getSlider().setMajorTickSpacing(major);
    slider.getSlider().setMinorTickSpacing(Math.max(1, major / 5));
    slider.setSliderWidth(118);
    slider.removeResetButton();
    slider.addActionListener(this);
    add(new JLabel(Msg.getString(this, labelKey)));
    add("br", slider);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The superclass handler runs first on every event, before the change check below.
    super.actionPerformed(e);
    // Only report an actual change.
    if (e.getSource() == slider && slider.getValue() != get.getAsInt())
      set.accept(slider.getValue());
  }
}

package net.milenix.filters;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Panel with the cropping filter's controls; talks to and updates the
 * {@link CroppingFilterPlugin}.
 */
final class CropControl extends ControlPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Each row is width:height as shown in landscape. {0,0} is freeform, a negative first value
     * stands for the image's own ratio, and equal values mean square. Rows 0 and 1 must stay
     * freeform and original, because sync() selects those indices directly.
     */
    private static final double[][] ASPECTS = {
        {0, 0}, {-1, -1}, {1, 1}, {16, 9}, {10, 8}, {7, 5}, {4, 3}, {5, 3}, {3, 2},
    };

    private final CroppingFilterPlugin filter;
    private final JComboBox<String> aspectBox;
    private final JButton turnButton;
    private final AngleDial dial;
    private final JPlainButton resetButton;
    private final JPlainButton useLastButton;

    private boolean landscape = true;
    // While true, the combo listener must not re-apply the aspect.
    private boolean updating;

    CropControl(CroppingFilterPlugin filter) {
        this.filter = filter;
        this.aspectBox = new JComboBox<>();
        this.turnButton = new JPlainButton(
                Icons.get(CropControl.class, "icons/crop-orientation.svg", Icons.SMALL));
        this.resetButton = new JPlainButton(Icons.small("reset"));
        this.useLastButton = new JPlainButton(Icons.small("paste"));
        setLayout(new RiverLayout2());
        setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));

        // The dial reports start, every change and end separately, and each report is forwarded to
        // the filter's matching straighten call.
        dial = new AngleDial(45, new AngleDial.Listener() {
            @Override
            public void started() {
                filter.straightenStarted();
            }

            @Override
            public void changed(double degrees) {
                filter.setStraighten(degrees);
            }

            @Override
            public void ended() {
                filter.straightenEnded();
            }
        });

        turnButton.setToolTipText(Msg.getString(this, "filters.cropping.turnHint"));
        turnButton.getAccessibleContext().setAccessibleName(
                Msg.getString(this, "filters.cropping.turn"));
        fillAspects();

        resetButton.setToolTipText(Msg.getString(this, "filters.cropping.resetHint"));
        resetButton.getAccessibleContext().setAccessibleName(
                Msg.getString(this, "filters.cropping.reset"));

        useLastButton.setToolTipText(Msg.getString(this, "filters.cropping.useLastHint"));
        useLastButton.addActionListener(e -> filter.useLast());

        aspectBox.addActionListener(e -> { if (!updating) applyAspect(); });
        turnButton.addActionListener(e -> filter.turn());
        // After a reset, sync() pulls the filter's new state back into the dial, the combo and the
        // buttons.
        resetButton.addActionListener(e -> { filter.reset(); sync(); });

        add("p", new JPropertyPanel.JSmallLabel(
                Msg.getString(this, "filters.cropping.aspect")));
        add("br hfill", aspectBox);
        add(turnButton);

        add("p", new JPropertyPanel.JSmallLabel(
                Msg.getString(this, "filters.cropping.straighten")));
        add("br hfill", dial);

        // Secondary actions go into the collapsible panel header.
        var header = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        header.setOpaque(false);
        header.add(useLastButton);
        header.add(resetButton);
        putClientProperty("JCollapsiblePanel.headerComponent", header);

        add("p hfill", new HintText(Msg.getString(this, "filters.cropping.hint")));

        // This runs last so that every control exists before it is set from the filter's state.
        sync();
    }

    /** (Re)builds the aspect combo for the current landscape/portrait orientation. */
    private void fillAspects() {
        // Saving and restoring the flag, rather than clearing it, keeps it true when this is
        // reached from sync(). removeAllItems and setSelectedIndex fire action events that would
        // otherwise re-apply the aspect.
        boolean was = updating;
        updating = true;
        // getSelectedIndex is -1 while the combo is empty on the first build, so this falls back
        // to freeform. The list length never changes, so the old index names the same entry after
        // a rebuild.
        int selected = Math.max(0, aspectBox.getSelectedIndex());
        aspectBox.removeAllItems();
        for (double[] it : ASPECTS) {
            if (it[0] == 0) {
                aspectBox.addItem(Msg.getString(this, "filters.cropping.freeform"));
            } else if (it[0] < 0) {
                aspectBox.addItem(Msg.getString(this, "filters.cropping.original"));
            } else if (it[0] == it[1]) {
                aspectBox.addItem(Msg.getString(this, "filters.cropping.square"));
            } else {
                // In portrait the numbers are swapped, so 16:9 is shown as 9:16.
                aspectBox.addItem(landscape
                        ? ((int) it[0]) + ":" + ((int) it[1])
                        : ((int) it[1]) + ":" + ((int) it[0]));
            }
        }
        aspectBox.setSelectedIndex(selected);
        updating = was;
    }

    /** The ratio for {@code index}, oriented to landscape/portrait; 0 = freeform. */
    private double ratioOf(int index, boolean landscape) {
        // An index of -1, meaning nothing is selected, is treated as freeform.
        double[] it = ASPECTS[Math.max(0, index)];
        if (it[0] == 0) return 0;
        double r = it[0] < 0 ? filter.imageRatio() : it[0] / it[1];
        // The ratio is normalised to at least 1 so that only the flag picks the orientation. For
        // example, 16:9 gives 1.78 in landscape and 0.5625 in portrait, and an image ratio of 0.75
        // becomes 1.33 first.
        if (r < 1) r = 1 / r;
        return landscape ? r : 1 / r;
    }

    private void applyAspect() {
        int i = aspectBox.getSelectedIndex();
        boolean ls = landscape;
        // For the original ratio, the orientation follows the image instead of the current crop.
        // The i > 0 test also keeps an index of -1 out of ASPECTS.
        if (i > 0 && ASPECTS[i][0] < 0) {
            ls = filter.imageRatio() >= 1;
        }
        filter.setAspect(ratioOf(i, ls));
        // This refreshes the labels and the turn button to whatever orientation the filter now
        // reports.
        orientationChanged();
    }

    /** Reacts to the crop changing orientation: refresh the aspect labels and turn
     *  button. */
    void orientationChanged() {
        boolean now = filter.isLandscape();
        if (now != landscape) {
            landscape = now;
            fillAspects();
        }
        turnButton.setEnabled(filter.canTurn());
    }

    /** Width the panel asks for unless a size has been set explicitly. */
    private static final int PREFERRED_WIDTH = 196;

    /** Unless a preferred size was set explicitly, prefer {@link #PREFERRED_WIDTH}. */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (!isPreferredSizeSet()) d.width = PREFERRED_WIDTH;
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        // The minimum width never exceeds the preferred width, so the panel can always shrink to
        // 196.
        if (!isMinimumSizeSet()) d.width = Math.min(d.width, PREFERRED_WIDTH);
        return d;
    }

    /** Reflect the filter's current state (after a reset or an external change). */
    void sync() {
        // This stops the combo listener from pushing the selection back into the filter. A fixed
        // ratio other than freeform or original leaves the current selection as it is.
        updating = true;
        try {
            dial.setValue(filter.getStraighten());
            // Freeform and the image's own ratio map to fixed combo entries.
            if (filter.getRatio() == 0) {
                aspectBox.setSelectedIndex(0);
            } else if (filter.isOwnRatio()) {
                aspectBox.setSelectedIndex(1);
            }
        } finally {
            updating = false;
        }
        orientationChanged();
        modifiedChanged();
        useLastButton.setEnabled(filter.canUseLast());
    }

    /** Enables the header Reset only when there's something to reset. */
    void modifiedChanged() {
        resetButton.setEnabled(filter.isModified());
        // The aspect options are orientation-dependent; the refresh is a no-op until
        // the orientation really changed.
        if (!updating) orientationChanged();
    }
}

package se.dradedex.milenix;

import java.io.File;

import javax.swing.SwingUtilities;

import com.formdev.flatlaf.FlatLightLaf;

/**
 * Starts MileNix: java -jar milenix.jar [photo]
 */
public final class MileNix {

	private MileNix() {
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			// the look and feel whose client properties the panels use
			FlatLightLaf.setup();
			MileNixContext context = new MileNixContext();
			context.getFrame().setVisible(true);
			if (args.length > 0)
				context.open(new File(args[0]));
		});
	}
}

package se.dradedex.component;

/**
 * The same layout as {@link RiverLayout}, under the name some panels use.
 */
public class RiverLayout2 extends RiverLayout {

	private static final long serialVersionUID = 1L;

	public RiverLayout2() {
		super();
	}

	public RiverLayout2(int hgap, int vgap) {
		super(hgap, vgap);
	}
}

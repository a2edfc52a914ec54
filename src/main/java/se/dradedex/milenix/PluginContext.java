package se.dradedex.milenix;

/**
 * What a plug-in of the main window is handed: the main window and its edit panel.
 */
public class PluginContext {

	private final MileNixContext context;

	public PluginContext(MileNixContext context) {
		this.context = context;
	}

	public MileNixContext getMileNixContext() {
		return context;
	}

	public EditPanel getEditPanel() {
		return context.getEditPanel();
	}
}

package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import se.dradedex.component.ControlPanel;

/**
 * The base of a filter's control panel; its controls report to it as an ActionListener.
 */
public class FilterControl extends ControlPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	protected BasicFilter basicFilter;

	public void init(BasicFilter basicFilter) {
		this.basicFilter = basicFilter;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}
}

/*
 * Wraps a JHistogram and a view-mode combo box in a panel that registers the histogram as an image
 * listener of the edit panel and adds itself there as a custom tab. The panel can move between
 * that tab and a floating JDialog: it undocks from the popup menu, from a mouse drag, or at
 * construction when the stored preference asks for it, and docks again from the popup menu or by
 * closing the dialog. The undockHisto field is the shared state, where null means docked, and
 * isDocked copies it into the histogram's docked flag, which chooses the histogram's preferred
 * size. Preferences hold the view mode, visual and colour style, start-up state and the dialog
 * location.
 */
package net.milenix.histogram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;

public class JHistogramPanel extends JPanel implements EditListener
{
	private PluginContext context;
	private Preferences prefs = Preferences.userNodeForPackage(JHistogramPanel.class);

	/**
	 * ViewMode.valueOf throws IllegalArgumentException if the stored name matches no constant, so
	 * the stored string must stay a valid enum name.
	 */
	private JHistogram histogram = new JHistogram(ViewMode.valueOf(prefs.get("viewMode", ViewMode.luminance.name())));
	private JComboBox viewModeBox = new JComboBox<ViewMode>(ViewMode.values());

	private JPopupMenu popup = new JPopupMenu();
	private JMenuItem undockItem;
	private JMenuItem dockItem;
	private JMenuItem settingItem;
	private JDialog undockHisto = null;
	/**
	 * Set by any drag; together with mouseReleased it stops later drags from moving the dialog
	 * once the first drag while undocked has ended.
	 */
	private boolean mouseDragged = false;
	private boolean mouseReleased = false;

	public JHistogramPanel(PluginContext context)
	{
		this.context = context;
		initComponents();

		// if histoWin should start as undocked at start of JA:
		if (prefs.getBoolean( "default_undocked", false ) )
			createUndockedWindow(null);
	}

	@Override
	public void setAlbumObject(AlbumObject ao)
	{
		// Only clears the histogram; this method passes no image to it when the object is
		// displayable.
		if (ao == null || !ao.isDisplayableImage())
			histogram.imageUpdated(null);
	}

	private void initComponents()
	{
		putClientProperty("priority", "high");
		setLayout(new RiverLayout(0, 4));

		viewModeBox.setSelectedItem(ViewMode.valueOf(prefs.get("viewMode", ViewMode.luminance.name())));
		histogram.setVisualStyle(JHistogram.VisualStyle.valueOf(prefs.get("visual_style", JHistogram.VisualStyle.photoshop.name())));
		

		// A missing preference counts as true, so white is the default colour style.
		if (prefs.getBoolean("white_style", true)) {
			ViewMode.setColorStyle(Color.white);
		} else {
			ViewMode.setColorStyle(Color.black);
		}
	
		addMouseListener(new MouseAdapter()
		{
		    public void mousePressed(MouseEvent e) 
		    {
	            // A double-click that is not a popup trigger opens the settings; every other
	            // press, and every release, goes to mouseUsed because the popup trigger may arrive
	            // on either event depending on the platform.
	            if (e.getClickCount() == 2 && !e.isPopupTrigger()) {
	    			new SettingWindow( context.getMileNixContext().getFrame(), 
	    								Msg.getString ( this, "settings.title" ),
	    								prefs, histogram );
	            } else {
	                mouseUsed(e);
	            }
	        }
			public void mouseReleased(MouseEvent e)
			{
				mouseUsed(e);
				if (mouseDragged && undockHisto != null)
					mouseReleased = true;
			}

			private void mouseUsed(MouseEvent e)
			{
				if (e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() 
		{
			@Override
			public void mouseDragged (MouseEvent e)
			{
				mouseDragged = true;
				// The first drag event while docked creates the dialog centred on the pointer;
				// each later event moves its centre to the pointer until mouseReleased is set.
				if (isDocked())
					createUndockedWindow(e.getLocationOnScreen());		//pass mouse position to begin with
				if (!mouseReleased)
				{
					int x = (int) (e.getLocationOnScreen().getX() - undockHisto.getWidth() / 2.0 );
					int y = (int) (e.getLocationOnScreen().getY() - undockHisto.getHeight() / 2.0 );
					undockHisto.setLocation(x,y);
				}
			}
		});
		// undock menu item:
		undockItem = new JMenuItem(Msg.getString ( this, "undock" ));
		undockItem.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				createUndockedWindow(null);										// no initial mouse position
			}
		});
		popup.add(undockItem);


		// With the separator after it, undockItem sits at index 0, which is where the dock and
		// undock items are swapped in and out.
		popup.addSeparator();		// added after undock menu item

		// dock menu item (default hidden before add):
		dockItem = new JMenuItem(Msg.getString ( this, "dock" ));
		dockItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
			    setWindowBackToTab();		
			}
		});

		// setting menu item:
		settingItem = new JMenuItem ( Msg.getString ( this, "settings.menu" ), Icons.small ( "btn-settings" ) );
		settingItem.addActionListener(new ActionListener ()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				new SettingWindow( context.getMileNixContext().getFrame(), 
									Msg.getString ( this, "settings.title" ),
									prefs, histogram );
			}
		});
		popup.add(settingItem);

		viewModeBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				histogram.setViewMode((ViewMode) viewModeBox.getSelectedItem());
			}
		});
		
		setBorder(BorderFactory.createEmptyBorder( 0, 8, 4, 8 ) );
		add( "center", viewModeBox );
		add("br hfill", histogram);
		validate();
		// From here the histogram gets images through imageUpdated, which marks it dirty and
		// repaints.
		context.getEditPanel().addImageListener(histogram);
		context.getEditPanel().addCustomTab(Msg.getString(this, "title"), this);
	}
	
	/**
	 * The method detect docked state and creates new undocked window
	 */
	private void createUndockedWindow (Point posM)
	{

		// Does nothing when already undocked, so repeated drag events cannot open a second dialog.
		if(isDocked() ) {

			context.getEditPanel().removeCustomTab(this);

			undockHisto = new JDialog
			(
					context.getMileNixContext().getFrame(),
				    Msg.getString ( this, "title" )
			);
			undockHisto.getRootPane().putClientProperty("Window.style", "small"); //smaller title bar 
			
			//setup menu as needed for undock
			popup.remove(undockItem);

			popup.add ( dockItem , 0);		//added at top
			
			undockHisto.setResizable(false);
			viewModeBox.putClientProperty("JComponent.sizeVariant", "small");
			histogram.setDockedStatus(false);

			// A Swing component has a single parent, so adding the panel to the dialog takes it
			// out of the edit panel's tab container.
			undockHisto.add(this);
			undockHisto.pack();
			
			// With no pointer position, the stored location is used, falling back to
			// getDefaultLocation when none is saved.
			if ( posM == null ) {
				// from preferences
				int x = prefs.getInt( "location_X", (int) getDefaultLocation( undockHisto.getSize() ).getX() );
				int y = prefs.getInt( "location_Y", (int) getDefaultLocation( undockHisto.getSize() ).getY() );
				undockHisto.setLocation( x, y );
			} else {
				// center the window on the drag position
				undockHisto.setLocation( 
					(int) ( posM.getX() - undockHisto.getWidth() / 2.0 ), 
					(int) ( posM.getY() - undockHisto.getHeight() / 2.0 ) );
			}
			
			// windows closing listener
			undockHisto.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e) 
				{
					setWindowBackToTab();
				}
			});
			
			undockHisto.setVisible(true);
		} 
			
	}		
	
	/**
	 * Picks the right side of the main frame if the dialog fits before the screen width, else the
	 * left side if it fits past x = 0, else the frame's own x; it is always centred vertically on
	 * the frame. Example: frame at x 0, width 1200, screen width 1920, dialog width 300: 1200 <
	 * 1620, so x = 1200.
	 */
	private Point getDefaultLocation( Dimension size )
	{
		Point location = null;
		
		Rectangle screen = context.getMileNixContext().getFrame().getGraphicsConfiguration().getBounds();
		Rectangle mileNix =context.getMileNixContext().getFrame().getBounds();
		
		//test room for floating window on right side of MileNix windows
		if ( mileNix.getX() + mileNix.getWidth() < screen.getWidth() - size.getWidth() )
		{
			location = new Point ( 	
				(int)( mileNix.getX() + mileNix.getWidth() ), 
				(int)( mileNix.getY() + mileNix.getHeight()/2.0 - size.getHeight()/2.0 ) );
		} 
		else//test room for floating window on left side of MileNix windows
		if ( mileNix.getX() - size.getWidth()  > 0.0 )
		{
			location = new Point ( 	
				(int)( mileNix.getX() - size.getWidth() ), 
				(int)( mileNix.getY() + mileNix.getHeight()/2.0 - size.getHeight()/2.0 ) );
		} else {
			// float above MileNix window
			location = new Point ( 	
				(int)( mileNix.getX() ), 
				(int)( mileNix.getY() + mileNix.getHeight()/2.0 - size.getHeight()/2.0 ) );
		}
		return location;
	}

	/**
	 * Also pushes the state into the histogram so its preferred size follows docking.
	 */
	private boolean isDocked ()
	{
		histogram.setDockedStatus(undockHisto == null);
		return (undockHisto == null);
	}

	/**
	 * Must only run while undocked, because it reads and disposes undockHisto; the location is
	 * stored before dispose so the next undock can reuse it, or the default position is stored
	 * when remembering is off.
	 */
	private void setWindowBackToTab()
	{
		
		if ( prefs.getBoolean ( "remember_location", true) )
		{
			prefs.putInt( "location_X", (int)undockHisto.getLocation().getX() );
			prefs.putInt( "location_Y", (int)undockHisto.getLocation().getY() );
		}
		else
		{
			prefs.putInt( "location_X", (int)getDefaultLocation( undockHisto.getSize() ).getX() );
			prefs.putInt( "location_Y", (int)getDefaultLocation( undockHisto.getSize() ).getY() );
		}

		undockHisto.remove( this );
		histogram.setDockedStatus(true);
		context.getEditPanel().addCustomTab(Msg.getString(this, "title"), this);
		
	    undockHisto.setVisible(false);
	    undockHisto.dispose();

	    //setup menu as needed for dock
	    viewModeBox.putClientProperty("JComponent.sizeVariant", "regular");
	    
	    popup.remove ( dockItem );
	    popup.add ( undockItem , 0);
	    
		// Cleared so that a drag after redocking can move the new dialog again.
		mouseReleased = false;

		// Null marks the panel as docked for isDocked and createUndockedWindow.
		undockHisto = null;
	}
}

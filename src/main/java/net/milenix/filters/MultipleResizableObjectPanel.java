/*
 * Keeps an ordered list of resizable objects drawn over an image panel and routes keyboard and
 * mouse input to them. One of them is the selected object, held in the inherited resizableObject
 * field. New objects go in at the front of the list, and removal never empties it. Each change of
 * selection resets the object being left and pushes the new selection into the control panel, if
 * one has been created. renderPreview copies the image and passes the copy through renderObject
 * once per object, in list order. renderObject returns its input unchanged here, so any per-object
 * effect comes from an override.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

import se.dradedex.util.GraphicsUtilities;

public class MultipleResizableObjectPanel extends ResizableObjectPanel {
	
	private static final long serialVersionUID = -7820278572564980535L;

	/**
	 * Created lazily by getControls; until then adjustControls and checkButtons do nothing.
	 */
	protected MultipleResizableObjectControl multipleResizableObjectControl;
	protected String namePrefix = "Resizable Object ";
	/**
	 * Number appended to namePrefix for the next object's name. It is incremented after each
	 * naming, so addObject never reuses the number of a removed object.
	 */
	protected int counter = 0;
	protected boolean outlineSelected = true;
	protected boolean paintOnlySelected = false;
	protected boolean applyFilter = false;
	protected boolean emptyClickCreatesNewObject = false;
	/**
	 * Index 0 holds the newest object; removal falls back to it, and previousObject and nextObject
	 * step through positions here.
	 */
	protected Vector<ResizableObject> objectVector;
	/**
	 * The object that receives mouseMoved events. It may differ from the selected object while the
	 * pointer is over another object.
	 */
	protected ResizableObject hoveredOverObject;
	
	public MultipleResizableObjectPanel() {
		name="MultipleResizableObjectPanel";
		author="Alex Example";
		version="1.0";
		description="This is just for inheriting for other filters. This is not applieable.";
		prescale=false;
		postscale=false;
		objectVector = new Vector<ResizableObject>();
		// The inherited object becomes the first entry, named with counter 0, and the counter then
		// moves to 1.
		resizableObject.setName(namePrefix + counter);
		objectVector.add(resizableObject);
		counter++;
		hoveredOverObject = resizableObject;
		// Overrides the field's false initializer, so renderPreview runs the per-object pass by
		// default.
		applyFilter = true;
	}

	@Override
	public JPanel getControls() {
		if (multipleResizableObjectControl==null) {
			multipleResizableObjectControl = new MultipleResizableObjectControl(this);
		}
		return multipleResizableObjectControl;
	}

	private void adjustControls() {
		if (multipleResizableObjectControl!=null) {
			multipleResizableObjectControl.adjustResizableObject(resizableObject);
		}
	}
	
	protected void checkButtons() {
		if (multipleResizableObjectControl!=null) {
			multipleResizableObjectControl.checkButtons();
		}
	}
	
	public void addObject() {
		// When the selected object is still in its initial state, nothing is added and the counter
		// does not advance.
		if (!resizableObject.isInitial()) {
			// Every change of selection or hover sets STATE_NONE on the object being left before the
			// reference moves.
			resizableObject.setState(ResizableObject.STATE_NONE);
			resizableObject=new ResizableObject(width, height);
			resizableObject.setParentPanel(this);
			// Inserted at index 0, so the newest object is painted and rendered first and becomes
			// the fallback selection after a removal.
			objectVector.add(0, resizableObject);
			resizableObject.setName(namePrefix + counter);
			adjustControls();
			counter++;
		}
	}

	/**
	 * The first object whose name equals the argument is selected. Object names must be non-null
	 * for the equals call. With no match it returns false and leaves the selection and hover
	 * unchanged.
	 */
	public boolean selectObject(String name) {
		for (int i=0; i<objectVector.size(); i++) {
			if (objectVector.get(i).getName().equals(name)) {
				resizableObject.setState(ResizableObject.STATE_NONE);
				resizableObject=objectVector.get(i);
				adjustControls();
				return true;
			}
		}
		return false;
	}

	public boolean selectObject(int index) {
		// An out-of-range index returns false with no change. Selecting the object that is already
		// selected still resets its state and refreshes the controls.
		if (index>=0 && index<objectVector.size()) {
			resizableObject.setState(ResizableObject.STATE_NONE);
			resizableObject=objectVector.get(index);
			adjustControls();
			return true;
		}
		return false;
	}

	public boolean removeObject() {
		// At least one object always stays in the list. The selected object is removed and the
		// object at index 0 becomes the new selection.
		if (objectVector.size()>1) {
			objectVector.remove(resizableObject);
			resizableObject = objectVector.get(0);
			adjustControls();
			renderPreview();
			return true;
		}
		return false;
	}

	public boolean removeObject(int index) {
		// The selection moves to index 0 only when the removed object was the selected one;
		// otherwise it stays where it is.
		if (index>=0 && index<objectVector.size() && objectVector.size()>1) {
			ResizableObject removedObject=objectVector.get(index);
			objectVector.remove(index);
			if (removedObject==resizableObject) {
				resizableObject = objectVector.get(0);
				adjustControls();
			}
			renderPreview();
			return true;
		}
		return false;
	}

	/**
	 * Only the first object with a matching name is removed. Returns false when the list holds a
	 * single object or no name matches.
	 */
	public boolean removeObject(String name) {
		if (objectVector.size()>1) {
			for (int i=0; i<objectVector.size(); i++) {
				if (objectVector.get(i).getName().equals(name)) {
					ResizableObject removedObject=objectVector.get(i);
					objectVector.remove(i);
					if (removedObject==resizableObject) {
						resizableObject = objectVector.get(0);
						adjustControls();
					}
					renderPreview();
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void paint(Graphics g) {
		// Nothing is drawn while showOutline is false. With paintOnlySelected set, only the
		// selected object is painted, and the yellow frame is skipped.
		if (showOutline) {
			if (paintOnlySelected) {
				resizableObject.paint(g);
			} else {
				for (int i=0; i<objectVector.size(); i++) {
					objectVector.get(i).paint(g);
				}
				// The yellow frame marks the selection only after it has left its initial state.
				if (outlineSelected && !resizableObject.isInitial()) {
					paintOutline(g);
				}
			}
		}
	}
	
	protected void paintOutline(Graphics g) {
		g.setColor(Color.YELLOW);
		// Object bounds are fractions of the panel and are scaled by width-1 and height-1. For
		// example, outX1 0.25 and object width 0.5 on a panel 401 wide give x 100 and a frame
		// width of 200.
		g.drawRect((int)(resizableObject.getOutX1()*(width-1)),(int)(resizableObject.getOutY1()*(height-1)),(int)(resizableObject.getObjectWidth()*(width-1)),(int)(resizableObject.getObjectHeight()*(height-1)));
	}

	/**
	 * When applyFilter is false, the input image itself is returned. Otherwise the raster is
	 * copied into a new image, so the input is left untouched, and each object's output feeds the
	 * next object.
	 */
	public BufferedImage renderPreview(BufferedImage bi) {
		BufferedImage out = bi;
		if (applyFilter) {
			out = GraphicsUtilities.createEmptyImage(bi);
			out.setData(bi.getData());
			for (int i=0; i<objectVector.size(); i++) {
				out=renderObject(objectVector.get(i), out);
			}
		}
		return out;
	}
	
	/**
	 * Hook called once per object by renderPreview; here it returns the image unchanged.
	 */
	protected BufferedImage renderObject(ResizableObject object, BufferedImage bi) {
		return bi;
	}
	
	@Override
	public void keyPressed(KeyEvent event) {
		// Insert and Delete refresh the buttons and the preview after changing the list. Page Down
		// and Page Up cycle the selection. Alt and Control go to every object so that each one
		// sees the modifier. All other keys go only to the selected object.
		if (event.getKeyCode() == KeyEvent.VK_INSERT) {
			addObject();
			checkButtons();
			renderPreview();
		} else if (event.getKeyCode() == KeyEvent.VK_DELETE) {
			removeObject();
			checkButtons();
			renderPreview();
		} else if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			previousObject();
		} else if (event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			nextObject();
		} else if (event.getKeyCode()==KeyEvent.VK_ALT || event.getKeyCode()==KeyEvent.VK_CONTROL) {
			for (int i=0; i<objectVector.size(); i++) {
				objectVector.get(i).keyPressed(event);
			}
		} else {
			if (resizableObject!=null) {
				resizableObject.keyPressed(event);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// Mirrors keyPressed, so every object that saw an Alt or Control press also sees the
		// release.
		if (event.getKeyCode()==KeyEvent.VK_ALT || event.getKeyCode()==KeyEvent.VK_CONTROL) {
			for (int i=0; i<objectVector.size(); i++) {
				objectVector.get(i).keyReleased(event);
			}
		} else {
			if (resizableObject!=null) {
				resizableObject.keyReleased(event);
			}
		}
	}

	public void previousObject() {
		// Moves to the next higher index and wraps. With 3 objects, index 2 goes to (2+1)%3 = 0.
		selectObject((objectVector.indexOf(resizableObject)+1)%objectVector.size());
		renderPreview();
	}

	public void nextObject() {
		// Adds size before taking the modulo so the index never goes negative. With 3 objects,
		// index 0 goes to (0+3-1)%3 = 2.
		selectObject((objectVector.indexOf(resizableObject)+objectVector.size()-1)%objectVector.size());
		renderPreview();
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		int x=event.getX();
		int y=event.getY();
		if (resizableObject!=null) {
			// Each object's bounds are widened by 5 pixels on every side. When the pointer is
			// inside the selected object's widened bounds, or the selection is still initial, the
			// selected object gets the event. Otherwise the first object in list order whose
			// widened bounds contain the pointer becomes the hovered object. For example, outX1
			// 0.1 on a panel 201 wide puts the left limit at 20-5 = 15.
			if (!resizableObject.isInitial() && (x<resizableObject.getOutX1()*(width-1)-5
					|| x>resizableObject.getOutX2()*(width-1)+5
					|| y<resizableObject.getOutY1()*(height-1)-5 
					|| y>resizableObject.getOutY2()*(height-1)+5)) {
				for (int i=0; i<objectVector.size(); i++) {
					if (x>=objectVector.get(i).getOutX1()*(width-1)-5 
							&& x<=objectVector.get(i).getOutX2()*(width-1)+5
							&& y>=objectVector.get(i).getOutY1()*(height-1)-5 
							&& y<=objectVector.get(i).getOutY2()*(height-1)+5
							) {
						// The previous hover target is reset before the reference moves, so it
						// does not keep a hover state.
						hoveredOverObject.setState(ResizableObject.STATE_NONE);
						hoveredOverObject=objectVector.get(i);
						hoveredOverObject.mouseMoved(event);
						return;
					}
				}
				// When no object is hit, hover falls back to the selected object.
				hoveredOverObject.setState(ResizableObject.STATE_NONE);
				hoveredOverObject=resizableObject;
				resizableObject.mouseMoved(event);
			} else {
				hoveredOverObject.setState(ResizableObject.STATE_NONE);
				hoveredOverObject=resizableObject;
				resizableObject.mouseMoved(event);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
		int x=event.getX();
		int y=event.getY();
		if (resizableObject!=null) {
			// Uses the same widened hit test as mouseMoved, but a hit selects that object before
			// the press is forwarded to it.
			if (!resizableObject.isInitial() && ( x<resizableObject.getOutX1()*(width-1)-5
					|| x>resizableObject.getOutX2()*(width-1)+5
					|| y<resizableObject.getOutY1()*(height-1)-5 
					|| y>resizableObject.getOutY2()*(height-1)+5)) {
				for (int i=0; i<objectVector.size(); i++) {
					if (x>=objectVector.get(i).getOutX1()*(width-1)-5 
							&& x<=objectVector.get(i).getOutX2()*(width-1)+5
							&& y>=objectVector.get(i).getOutY1()*(height-1)-5 
							&& y<=objectVector.get(i).getOutY2()*(height-1)+5
							) {
						selectObject(i);
						resizableObject.mousePressed(event);
						return;
					}
				}
				// After adding, the same press is dispatched again so that it is handled against
				// the newly added selection.
				if (emptyClickCreatesNewObject) {
					addObject();
					mousePressed(event);
					checkButtons();
					renderPreview();
				} else {
					resizableObject.mousePressed(event);
				}
			}
			else {
				resizableObject.mousePressed(event);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// After this, the null checks in the key and mouse handlers send nothing to a selected
		// object.
		resizableObject = null;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		// Restores the default cursor, which an object may have changed while the pointer was over
		// it.
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * @return the namePrefix
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * @param namePrefix the namePrefix to set
	 */
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * @return the counter
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * @param counter the counter to set
	 */
	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * @return the outlineSelected
	 */
	public boolean isOutlineSelected() {
		return outlineSelected;
	}

	/**
	 * @param outlineSelected the outlineSelected to set
	 */
	public void setOutlineSelected(boolean outlineSelected) {
		this.outlineSelected = outlineSelected;
	}

	/**
	 * @return the paintOnlySelected
	 */
	public boolean isPaintOnlySelected() {
		return paintOnlySelected;
	}

	/**
	 * @param paintOnlySelected the paintOnlySelected to set
	 */
	public void setPaintOnlySelected(boolean paintOnlySelected) {
		this.paintOnlySelected = paintOnlySelected;
	}
	
	

	/**
	 * @return the applyFilter
	 */
	public boolean isApplyFilter() {
		return applyFilter;
	}

	/**
	 * @param applyFilter the applyFilter to set
	 */
	public void setApplyFilter(boolean applyFilter) {
		this.applyFilter = applyFilter;
	}

	/**
	 * @return the objectVector
	 */
	public Vector<ResizableObject> getObjectVector() {
		// Returns the live list, so changes made by callers affect painting, rendering and hit
		// testing.
		return objectVector;
	}

	/**
	 * @param objectVector the objectVector to set
	 */
	public void setObjectVector(Vector<ResizableObject> objectVector) {
		// Replaces the list but leaves the selected and hovered references as they are.
		this.objectVector = objectVector;
	}

	/**
	 * @return the hoveredOverObject
	 */
	public ResizableObject getHoveredOverObject() {
		return hoveredOverObject;
	}

	/**
	 * @param hoveredOverObject the hoveredOverObject to set
	 */
	public void setHoveredOverObject(ResizableObject hoveredOverObject) {
		this.hoveredOverObject = hoveredOverObject;
	}

	
}

/*
 * Multi-circle editing panel: circles live in objectVector, one of them is the active
 * resizableObject, and mouse moves and presses go to the circle whose box, widened by 5 pixels, is
 * under the pointer. The constructor seeds the list with one circle built from the inital values;
 * addObject puts each further circle at the front and makes it active, and a press outside every
 * circle may add one when emptyClickCreatesNewObject is set. Circle positions and sizes are
 * multiplied by width - 1 and height - 1 to give pixels. updateCircle and the controls from
 * getControls change the active circle and re-render the preview.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Circle variant of the multi-object panel. The circle being edited is resizableObject; it and the
 * others live in objectVector.
 */
public class MultipleResizableCirclePanel extends MultipleResizableObjectPanel {

	private static final long serialVersionUID = -1065478330671173810L;
	/**
	 * Built on first call of getControls and reused afterwards.
	 */
	protected MultipleResizableCircleControl multipleResizableCircleControl;

	protected ResizableCircle resizableCircle;
	/**
	 * Passed to each circle made here, both in the constructor and in addObject.
	 */
	protected boolean showRadius2 = true;
	/**
	 * Read only by the constructor for the first circle, so setting these afterwards does not move
	 * it.
	 */
	protected double initalX = 0;
	protected double initalY = 0;
	protected double initalRadius1 = .2;
	protected double initalRadius2 = .1;
	
	
	public MultipleResizableCirclePanel() {
		super();
		name = "MultipleResizableCirclePanel";
		author = "Alex Sample";
		version = "1.0";
		description = "This is just for inheriting for other filters. This is not applieable.";
		prescale = true;
		postscale = false;

		resizableCircle = new ResizableCircle();
		resizableCircle.setName(namePrefix + counter);
		resizableCircle.setParentPanel(this);
		resizableCircle.setShowRadius2(showRadius2);
		resizableCircle.setX1(initalX);
		resizableCircle.setY1(initalY);
		resizableCircle.setRadius(initalRadius1);
		resizableCircle.setRadius2(initalRadius2);
		
		
		// The first circle takes the place of the plain object in objectVector.
		objectVector.clear();
		objectVector.add(resizableCircle);
		resizableObject = resizableCircle;
		// hoveredOverObject must be non-null before the first mouse event, since the handlers call
		// setState on it unchecked.
		hoveredOverObject = resizableObject;
	}	



	public JPanel getControls() {
		if (multipleResizableCircleControl == null)
			multipleResizableCircleControl = new MultipleResizableCircleControl(this);
		return multipleResizableCircleControl;
		
	}


	public void addObject() {
		// A new circle is made only once the active one is no longer initial; updateCircle clears
		// that flag. The old one drops to STATE_NONE, the new one goes to index 0, becomes active,
		// and counter advances.
		if(!resizableObject.isInitial()) {
		resizableObject.setState(ResizableObject.STATE_NONE);
		resizableCircle = new ResizableCircle(width, height);
		resizableCircle.setParentPanel(this);
		resizableCircle.setShowRadius2(showRadius2);
		
		objectVector.add(0, resizableCircle);
		resizableCircle.setName(namePrefix + counter);
		resizableObject = resizableCircle;
		counter++;
		} 
	}
	
	
	
	
	
	@Override
	protected void paintOutline(Graphics g) {
		g.setColor(new Color(255,255,127,127));
		
		// Re-read from the active object so the outline follows whichever circle is active.
		resizableCircle = (ResizableCircle) resizableObject;
		
		int intX1 = (int) (resizableCircle.getOutX1() * (width - 1));
		int intY1 = (int) (resizableCircle.getOutY1() * (height - 1));
		// The radius scales by width only; radius .2 on a 501-pixel-wide panel gives 100, drawn as
		// a 200 by 200 oval.
		int intRadius1 = (int) (resizableCircle.getRadiusOut() * (width - 1));
		
		g.drawOval(intX1 - intRadius1, intY1 - intRadius1, 2 * intRadius1, 2 * intRadius1);	
	}	
	

	public void updateCircle(double x, double y, double radius, double radius2) {

		((ResizableCircle) resizableObject).update(x, y, radius, radius2);
		// Clearing the initial flag is what lets addObject create the next circle.
		resizableObject.setInitial(false);
		renderPreview();
	}
	
	
	
	 @Override
    public void mouseMoved(MouseEvent event) {
        
        int x = event.getX();        
        int y = event.getY();        
     
        if(resizableObject != null) {
        	
            	// When the active circle is not initial and the pointer is outside its box, the
            	// list is searched from index 0 for the first box holding the pointer; e.g. centre
            	// .5 and width .2 on a 101-pixel panel spans 40..60, widened to 35..65. If no box
            	// matches, hover returns to the active circle.
            	if(!resizableObject.isInitial() && !(x >= (resizableObject.getOutX1() - resizableObject.getObjectWidth()/2) * (width-1) - 5d && x <= (resizableObject.getOutX1() + resizableObject.getObjectWidth()/2) * (width-1) + 5d && y >= (resizableObject.getOutY1() - resizableObject.getObjectHeight()/2) * (height-1) - 5d && y <= (resizableObject.getOutY1() + resizableObject.getObjectHeight()/2) * (height-1) + 5d)) {	
            		for(int i = 0; i < objectVector.size(); i++) {
                		   
            			if (x >= (objectVector.get(i).getOutX1() - objectVector.get(i).getObjectWidth()/2) * (width-1) - 5d && x <= (objectVector.get(i).getOutX1() + objectVector.get(i).getObjectWidth()/2) * (width-1) + 5d && y >= (objectVector.get(i).getOutY1() - objectVector.get(i).getObjectHeight()/2) * (height-1) - 5d && y <= (objectVector.get(i).getOutY1() + objectVector.get(i).getObjectHeight()/2) * (height-1) + 5d){
    	                	// The circle left behind is reset so it does not keep its hover state.
    	                	hoveredOverObject.setState(ResizableObject.STATE_NONE);
    	                	hoveredOverObject = objectVector.get(i);
    	                	hoveredOverObject.mouseMoved(event); 
    	                	return;
            			}
               }
            	
               hoveredOverObject.setState(ResizableObject.STATE_NONE);
               hoveredOverObject = resizableObject;
               resizableObject.mouseMoved(event);
            } else {
            	hoveredOverObject.setState(ResizableObject.STATE_NONE);
                hoveredOverObject = resizableObject;
                resizableObject.mouseMoved(event);
            	
            }
            	
            
        }
        
        
    } 
    
   
    @Override
    public void mousePressed(MouseEvent event) {
        int x = event.getX();        
        int y = event.getY();   
        
        if(resizableObject != null) {
        	// Same widened-box test as in mouseMoved; a press inside the active circle, or while
        	// it is initial, goes straight to it.
        	if(!resizableObject.isInitial() && !(x >= (resizableObject.getOutX1() - resizableObject.getObjectWidth()/2) * (width-1) - 5d && x <= (resizableObject.getOutX1() + resizableObject.getObjectWidth()/2) * (width-1) + 5d && y >= (resizableObject.getOutY1() - resizableObject.getObjectHeight()/2) * (height-1) - 5d && y <= (resizableObject.getOutY1() + resizableObject.getObjectHeight()/2) * (height-1) + 5d)) {
            	
            	for(int i = 0; i < objectVector.size(); i++) {
             		   
        			if (x >= (objectVector.get(i).getOutX1() - objectVector.get(i).getObjectWidth()/2) * (width-1) - 5d && x <= (objectVector.get(i).getOutX1() + objectVector.get(i).getObjectWidth()/2) * (width-1) + 5d && y >= (objectVector.get(i).getOutY1() - objectVector.get(i).getObjectHeight()/2) * (height-1) - 5d && y <= (objectVector.get(i).getOutY1() + objectVector.get(i).getObjectHeight()/2) * (height-1) + 5d){
        				selectObject(i);
        				resizableObject.mousePressed(event);
        				return;
        			}
        		}
            	
        		// A press outside every box adds a circle and runs this method again on the same
        		// event so the press reaches the new active circle.
        		if(emptyClickCreatesNewObject == true) {
        			addObject();
        			mousePressed(event);
        			checkButtons();
        			renderPreview();
        		} else {
        			
        			resizableObject.mousePressed(event);
        		}
            } else
            	resizableObject.mousePressed(event);		
        }   
            
    }


    public void dispose() {
		super.dispose();
		resizableCircle = null;
	}
	

	
	
	
	
	/* additional standard getters and setters */
	public ResizableCircle getResizableCircle() {
		// Returns the active object cast, not the resizableCircle field, which setResizableCircle
		// changes without making active.
		return (ResizableCircle) resizableObject;
	}



	public boolean isShowRadius2() {
		return showRadius2;
	}



	public void setShowRadius2(boolean showRadius2) {
		this.showRadius2 = showRadius2;
	}



	public double getInitalX() {
		return initalX;
	}



	public void setInitalX(double initalX) {
		this.initalX = initalX;
	}



	public double getInitalY() {
		return initalY;
	}



	public void setInitalY(double initalY) {
		this.initalY = initalY;
	}



	public double getInitalRadius1() {
		return initalRadius1;
	}



	public void setInitalRadius1(double initalRadius1) {
		this.initalRadius1 = initalRadius1;
	}



	public double getInitalRadius2() {
		return initalRadius2;
	}



	public void setInitalRadius2(double initalRadius2) {
		this.initalRadius2 = initalRadius2;
	}



	public MultipleResizableCircleControl getMultipleResizableCircleControl() {
		return multipleResizableCircleControl;
	}



	public void setResizableCircle(ResizableCircle resizableCircle) {
		this.resizableCircle = resizableCircle;
	}
	
	
}

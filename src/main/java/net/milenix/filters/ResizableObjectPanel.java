/*
 * Base for filters that edit a rectangular object laid over the image. It owns a ResizableObject,
 * forwards every key and mouse event to it, and paints the output image with the object's outline
 * on top. The corner coordinates X1, Y1, X2 and Y2 are shared state that two paths keep in step.
 * updateController copies them into the control when one is attached, while updateObject copies
 * them into the object and clears its initial flag. Both paths then re-render the preview.
 * setPreviewImage sizes the object and the control to the image before the base class receives it.
 */
package net.milenix.filters;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class ResizableObjectPanel extends BasicFilter {

    private static final long serialVersionUID = -2109546799471864726L;
    protected ResizableObject resizableObject;
    protected ResizableObjectControl resizableObjectControl;
    /**
     * Corners as last passed to updateController or updateObject; the plain setters below change
     * only these fields and notify neither object, control nor preview.
     */
    protected double X1;
    protected double Y1;
    protected double X2;
    protected double Y2;
    protected boolean showOutline = true;

    public ResizableObjectPanel() {
        this.name = "ResizableObjectPanel";
        this.author = "Robin Hale";
        this.version = "1.0";
        this.description = "This is just for inheriting for other filters. This is not applicable.";
        this.prescale = false;
        this.postscale = false;

        resizableObject = new ResizableObject();
        resizableObject.setParentPanel(this);
    }

    /**
     * Sets the image which is the base for previewing all transformations, i.e. this is the unmodified image.
     *
     * @param bi          the new preview image
     */
    @Override
    public void setPreviewImage(BufferedImage bi) {
        this.width = bi.getWidth();
        this.height = bi.getHeight();

        // Object and control take the full image size, so the object's coordinates share the
        // preview image's pixel space.
        resizableObject.setWidth(width);
        resizableObject.setHeight(height);

        // Nothing in this class assigns the control, so it stays null until set elsewhere, and
        // every update skips it while it is null.
        if (resizableObjectControl != null) {
            resizableObjectControl.setObjectWidth(width);
            resizableObjectControl.setObjectHeight(height);
        }

        super.setPreviewImage(bi);
    }

    @Override
    public void paint(Graphics g) {
        // Draws outputImage unscaled at the origin instead of calling super.paint, so the outline
        // can be painted over it afterwards.
        g.drawImage(outputImage, 0, 0, null);
        // Draw the outline of the resizable object on top
        if (showOutline) {
            resizableObject.paint(g);
        }
    }

    public void setCursor(Cursor cursor) {
        // Cursor changes go to the filter manager; with no manager attached they are ignored and
        // getCursor returns null.
        if (filterManager != null) {
            filterManager.setCursor(cursor);
        }
    }

    public Cursor getCursor() {
        return filterManager != null ? filterManager.getCursor() : null;
    }

    public void updateController(double x1, double y1, double x2, double y2) {
        this.X1 = x1;
        this.Y1 = y1;
        this.X2 = x2;
        this.Y2 = y2;

        if (resizableObjectControl != null) {
            resizableObjectControl.update(X1, Y1, X2, Y2);
        }

        renderPreview();
    }

    public void updateObject(double x1, double y1, double x2, double y2) {
        this.X1 = x1;
        this.Y1 = y1;
        this.X2 = x2;
        this.Y2 = y2;

        resizableObject.update(X1, Y1, X2, Y2);
        // Explicitly applied coordinates take the object out of its initial state.
        resizableObject.setInitial(false);

        renderPreview();
    }

    @Override
    public void keyPressed(KeyEvent event) {
        resizableObject.keyPressed(event);
    }

    @Override
    public void keyReleased(KeyEvent event) {
        resizableObject.keyReleased(event);
    }

    @Override
    public void keyTyped(KeyEvent event) {
        resizableObject.keyTyped(event);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        resizableObject.mouseClicked(event);
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        resizableObject.mouseMoved(event);
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        resizableObject.mouseDragged(event);
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        resizableObject.mouseEntered(event);
    }

    @Override
    public void mouseExited(MouseEvent event) {
        resizableObject.mouseExited(event);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        resizableObject.mousePressed(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        resizableObject.mouseReleased(event);
    }

    public boolean isShowOutline() {
        return showOutline;
    }

    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;
    }

    public double getX1() {
        return X1;
    }

    public void setX1(double x1) {
        X1 = x1;
    }

    public double getY1() {
        return Y1;
    }

    public void setY1(double y1) {
        Y1 = y1;
    }

    public double getX2() {
        return X2;
    }

    public void setX2(double x2) {
        X2 = x2;
    }

    public double getY2() {
        return Y2;
    }

    public void setY2(double y2) {
        Y2 = y2;
    }

    public ResizableObject getResizableObject() {
        return resizableObject;
    }

    public void setResizableObject(ResizableObject resizableObject) {
        // Unlike the constructor and setPreviewImage, this neither sets the new object's parent
        // panel nor its size.
        this.resizableObject = resizableObject;
    }

}

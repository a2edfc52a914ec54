package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.List;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;
import net.milenix.filterManager.MapsPoints;
import net.milenix.filterManager.StatefulFilter;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Crops the photo to a box, optionally straightening it first. The box is kept as fractions of
 * the image, so the same crop fits the preview and the full-size image. The straighten angle turns
 * the photo about its centre, enlarged just enough that the box shows no empty corner.
 */
public class CroppingFilterPlugin extends BasicFilter implements StatefulFilter, MapsPoints {
    private static final long serialVersionUID = 1L;

    /** Which sides of the box the mouse moves; MOVE drags the whole box. */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;
    /** Half the size of a handle, and the smallest box side, in preview pixels. */
    private static final int GRIP = 5, MIN = 16;

    /** The box, as fractions of the image's width and height. */
    private double cropX, cropY, cropWidth = 1, cropHeight = 1;
    /** Width over height of the box; 0 is freeform. */
    private double ratio;
    /** Degrees the photo is turned, -45..45. */
    private double straighten;

    private transient CropControl control;
    private transient boolean straightening;
    private transient int drag;
    private transient double pressX, pressY;
    private transient Rectangle2D pressBox;
    private static Object lastStored;

    public CroppingFilterPlugin() {
        name = Msg.getString(this, "filters.cropping.name");
        shortName = Msg.getString(this, "filters.cropping.shortName");
        icon = Icons.get(CroppingFilterPlugin.class, "icons/crop.svg", Icons.SMALL);
        author = "Alex Example";
        version = "1.0";
        description = Msg.getString(this, "filters.cropping.description");
        category = FilterProperties.FilterCategory.OTHER;
        prescale = false;
        postscale = true;
    }

    @Override
    public JPanel getControls() {
        if (control == null)
            control = new CropControl(this);
        return control;
    }

    @Override
    public void setPreviewImage(BufferedImage bi) {
        super.setPreviewImage(bi);
        if (control != null)
            control.sync();
    }

    // --- what the controls call ---

    void straightenStarted() {
        straightening = true;
        renderPreview();
    }

    void straightenEnded() {
        straightening = false;
        renderPreview();
    }

    /** The input's width over its height. */
    double imageRatio() {
        return height > 0 ? (double) width / height : 1;
    }

    /** Sets the box's ratio (0 for freeform) and fits the largest such box about its centre. */
    void setAspect(double ratio) {
        this.ratio = ratio;
        if (ratio > 0) {
            Rectangle2D b = box();
            double w = width, h = w / ratio;
            if (h > height) {
                h = height;
                w = h * ratio;
            }
            setBox(inside(b.getCenterX() - w / 2, b.getCenterY() - h / 2, w, h));
        }
        changed();
    }

    boolean isOwnRatio() {
        return ratio > 0 && Math.abs(ratio - imageRatio()) < 1e-6;
    }

    boolean isLandscape() {
        return ratio > 0 ? ratio >= 1 : cropWidth * width >= cropHeight * height;
    }

    boolean canTurn() {
        return ratio > 0 && ratio != 1;
    }

    /** Swaps the box's orientation about its centre, shrunk where it would leave the image. */
    void turn() {
        if (ratio > 0)
            ratio = 1 / ratio;
        Rectangle2D b = box();
        double w = b.getHeight(), h = b.getWidth();
        double k = Math.min(1, Math.min(width / w, height / h));
        setBox(inside(b.getCenterX() - w * k / 2, b.getCenterY() - h * k / 2, w * k, h * k));
        changed();
        if (control != null)
            control.orientationChanged();
    }

    /** Back to a new crop: the whole image, freeform, not straightened. */
    void reset() {
        cropX = cropY = ratio = straighten = 0;
        cropWidth = cropHeight = 1;
        renderPreview();
    }

    boolean isModified() {
        return !isNeutral() || ratio != 0;
    }

    boolean canUseLast() {
        return lastStored != null;
    }

    /** Brings back the crop of the last OK. */
    void useLast() {
        if (lastStored == null)
            return;
        restore(lastStored);
        renderPreview();
        if (control != null)
            control.sync();
    }

    private void changed() {
        renderPreview();
        if (control != null)
            control.modifiedChanged();
    }

    // --- StatefulFilter ---

    public Object state() {
        return List.of(cropX, cropY, cropWidth, cropHeight, ratio, straighten);
    }

    public void restore(Object state) {
        // Expects the list from state(): six Doubles in that order.
        List<?> s = (List<?>) state;
        cropX = (Double) s.get(0);
        cropY = (Double) s.get(1);
        cropWidth = (Double) s.get(2);
        cropHeight = (Double) s.get(3);
        ratio = (Double) s.get(4);
        straighten = (Double) s.get(5);
    }

    public void stored() {
        lastStored = state();
    }

    public boolean isNeutral() {
        return cropX == 0 && cropY == 0 && cropWidth == 1 && cropHeight == 1 && straighten == 0;
    }

    // --- rendering ---

    /** The preview: the whole photo, straightened; the box is painted over it. */
    @Override
    public BufferedImage renderPreview(BufferedImage bi) {
        if (straighten == 0)
            return bi;
        BufferedImage out = blank(bi, bi.getWidth(), bi.getHeight());
        draw(bi, out, transform(bi.getWidth(), bi.getHeight()));
        return out;
    }

    /** The full-size render: what lies in the box of the straightened photo. */
    @Override
    public BufferedImage renderImage(BufferedImage bi) {
        Rectangle r = bounds(bi.getWidth(), bi.getHeight());
        BufferedImage out = blank(bi, r.width, r.height);
        AffineTransform t = AffineTransform.getTranslateInstance(-r.x, -r.y);
        t.concatenate(transform(bi.getWidth(), bi.getHeight()));
        draw(bi, out, t);
        return out;
    }

    private static BufferedImage blank(BufferedImage bi, int w, int h) {
        ColorModel cm = bi.getColorModel();
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
    }

    private void draw(BufferedImage from, BufferedImage to, AffineTransform t) {
        Graphics2D g = to.createGraphics();
        if (straighten != 0)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(from, t, null);
        g.dispose();
    }

    /** The box in a w x h image, in whole pixels; a set ratio is kept to the pixel. */
    private Rectangle bounds(int w, int h) {
        int x = (int) Math.round(cropX * w), y = (int) Math.round(cropY * h);
        int bw = (int) Math.max(1, Math.min(w - x, Math.round(cropWidth * w)));
        int bh = (int) Math.max(1, Math.min(h - y, Math.round(cropHeight * h)));
        if (ratio > 0) {
            int fit = (int) Math.max(1, Math.round(bw / ratio));
            if (fit <= h - y)
                bh = fit;
            else
                bw = (int) Math.max(1, Math.round(bh * ratio));
        }
        return new Rectangle(x, y, bw, bh);
    }

    /**
     * How much a w x h photo turned by the straighten angle must be enlarged so that every corner
     * of the box lies on it.
     */
    private double cover(int w, int h) {
        double a = Math.toRadians(straighten), cos = Math.cos(a), sin = Math.sin(a), s = 1;
        for (double fx : new double[] { cropX, cropX + cropWidth })
            for (double fy : new double[] { cropY, cropY + cropHeight }) {
                // The corner turned back by the angle, about the centre, must lie within the photo.
                double px = (fx - .5) * w, py = (fy - .5) * h;
                s = Math.max(s, Math.max(Math.abs(px * cos + py * sin) * 2 / w,
                        Math.abs(-px * sin + py * cos) * 2 / h));
            }
        return s;
    }

    /** From the photo to the straightened w x h image. */
    private AffineTransform transform(int w, int h) {
        double s = cover(w, h);
        AffineTransform t = AffineTransform.getTranslateInstance(w / 2.0, h / 2.0);
        t.rotate(Math.toRadians(straighten));
        t.scale(s, s);
        t.translate(-w / 2.0, -h / 2.0);
        return t;
    }

    // --- MapsPoints ---

    public Dimension inputSize(Dimension outputSize) {
        return new Dimension((int) Math.round(outputSize.width / cropWidth),
                (int) Math.round(outputSize.height / cropHeight));
    }

    public Point2D toInput(double x, double y, Dimension outputSize) {
        Dimension in = inputSize(outputSize);
        Rectangle r = bounds(in.width, in.height);
        double s = cover(in.width, in.height);
        AffineTransform back = AffineTransform.getTranslateInstance(in.width / 2.0, in.height / 2.0);
        back.scale(1 / s, 1 / s);
        back.rotate(-Math.toRadians(straighten));
        back.translate(-in.width / 2.0, -in.height / 2.0);
        return back.transform(new Point2D.Double(x + r.x, y + r.y), null);
    }

    // --- the box in preview pixels ---

    private Rectangle2D box() {
        return new Rectangle2D.Double(cropX * width, cropY * height, cropWidth * width, cropHeight * height);
    }

    private void setBox(Rectangle2D b) {
        cropX = b.getX() / width;
        cropY = b.getY() / height;
        cropWidth = b.getWidth() / width;
        cropHeight = b.getHeight() / height;
    }

    /** A w x h box at x, y moved into the image. */
    private Rectangle2D inside(double x, double y, double w, double h) {
        return new Rectangle2D.Double(Math.max(0, Math.min(width - w, x)),
                Math.max(0, Math.min(height - h, y)), w, h);
    }

    /** The sides under a handle at x, y, MOVE inside the box, or 0. */
    private int hit(double x, double y) {
        Rectangle2D b = box();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                if (i == 1 && j == 1)
                    continue;
                if (Math.abs(x - b.getX() - b.getWidth() * i / 2) <= GRIP
                        && Math.abs(y - b.getY() - b.getHeight() * j / 2) <= GRIP)
                    return (i == 0 ? LEFT : i == 2 ? RIGHT : 0) | (j == 0 ? TOP : j == 2 ? BOTTOM : 0);
            }
        return b.contains(x, y) ? MOVE : 0;
    }

    /** The pressed box with the dragged sides moved by dx, dy, keeping a set ratio. */
    private Rectangle2D resized(Rectangle2D b, double dx, double dy) {
        double l = b.getMinX(), t = b.getMinY(), r = b.getMaxX(), bottom = b.getMaxY();
        if ((drag & LEFT) != 0)
            l = Math.max(0, Math.min(r - MIN, l + dx));
        if ((drag & RIGHT) != 0)
            r = Math.min(width, Math.max(l + MIN, r + dx));
        if ((drag & TOP) != 0)
            t = Math.max(0, Math.min(bottom - MIN, t + dy));
        if ((drag & BOTTOM) != 0)
            bottom = Math.min(height, Math.max(t + MIN, bottom + dy));
        double w = r - l, h = bottom - t;
        if (ratio > 0) {
            boolean sideways = (drag & (LEFT | RIGHT)) != 0, upright = (drag & (TOP | BOTTOM)) != 0;
            if (sideways && upright) {
                if (w > h * ratio)
                    w = h * ratio;
                else
                    h = w / ratio;
            } else if (sideways) {
                h = Math.min(height, w / ratio);
                w = h * ratio;
            } else {
                w = Math.min(width, h * ratio);
                h = w / ratio;
            }
        }
        // The sides that were not dragged stay; an edge handle keeps the box centred across it.
        double x = (drag & LEFT) != 0 ? r - w : (drag & RIGHT) != 0 ? l : b.getCenterX() - w / 2;
        double y = (drag & TOP) != 0 ? bottom - h : (drag & BOTTOM) != 0 ? t : b.getCenterY() - h / 2;
        return inside(x, y, w, h);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        drag = hit(e.getX(), e.getY());
        pressX = e.getX();
        pressY = e.getY();
        pressBox = box();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (drag == 0)
            return;
        double dx = e.getX() - pressX, dy = e.getY() - pressY;
        setBox(drag == MOVE
                ? inside(pressBox.getX() + dx, pressBox.getY() + dy, pressBox.getWidth(), pressBox.getHeight())
                : resized(pressBox, dx, dy));
        changed();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        drag = 0;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (filterManager == null)
            return;
        int type;
        switch (hit(e.getX(), e.getY())) {
        case LEFT: type = Cursor.W_RESIZE_CURSOR; break;
        case RIGHT: type = Cursor.E_RESIZE_CURSOR; break;
        case TOP: type = Cursor.N_RESIZE_CURSOR; break;
        case BOTTOM: type = Cursor.S_RESIZE_CURSOR; break;
        case LEFT | TOP: type = Cursor.NW_RESIZE_CURSOR; break;
        case RIGHT | TOP: type = Cursor.NE_RESIZE_CURSOR; break;
        case LEFT | BOTTOM: type = Cursor.SW_RESIZE_CURSOR; break;
        case RIGHT | BOTTOM: type = Cursor.SE_RESIZE_CURSOR; break;
        case MOVE: type = Cursor.MOVE_CURSOR; break;
        default: type = Cursor.DEFAULT_CURSOR;
        }
        filterManager.setCursor(Cursor.getPredefinedCursor(type));
    }

    /** The box over the preview: outside it darkened, thirds while straightening, handles. */
    @Override
    public void paint(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        Rectangle2D b = box();
        Area outside = new Area(new Rectangle(0, 0, width, height));
        outside.subtract(new Area(b));
        g.setColor(new Color(0, 0, 0, 140));
        g.fill(outside);
        g.setColor(Color.white);
        if (straightening) {
            g.setStroke(new BasicStroke(0.5f));
            for (int i = 1; i < 3; i++) {
                double x = b.getX() + b.getWidth() * i / 3, y = b.getY() + b.getHeight() * i / 3;
                g.draw(new Rectangle2D.Double(x, b.getY(), 0, b.getHeight()));
                g.draw(new Rectangle2D.Double(b.getX(), y, b.getWidth(), 0));
            }
        }
        g.setStroke(new BasicStroke(1f));
        g.draw(new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth() - 1, b.getHeight() - 1));
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                if (i == 1 && j == 1)
                    continue;
                Rectangle2D handle = new Rectangle2D.Double(b.getX() + (b.getWidth() - 1) * i / 2 - GRIP + 1,
                        b.getY() + (b.getHeight() - 1) * j / 2 - GRIP + 1, 2 * GRIP - 1, 2 * GRIP - 1);
                g.setColor(Color.white);
                g.fill(handle);
                g.setColor(Color.darkGray);
                g.draw(handle);
            }
    }

    // --- bean properties, saved with the edit chain ---

    public double getCropX() {
        return cropX;
    }

    public void setCropX(double cropX) {
        this.cropX = cropX;
    }

    public double getCropY() {
        return cropY;
    }

    public void setCropY(double cropY) {
        this.cropY = cropY;
    }

    public double getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(double cropWidth) {
        this.cropWidth = cropWidth;
    }

    public double getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(double cropHeight) {
        this.cropHeight = cropHeight;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public double getStraighten() {
        return straighten;
    }

    /** Turns the photo by the given degrees and shows it. */
    public void setStraighten(double straighten) {
        this.straighten = straighten;
        changed();
    }
}

package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.EditableFilter;
import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Pixelate an image region chosen by painting with the mouse.
 *
 * Painted regions are not stored at image resolution but in a coarse model whose longer side is
 * MODEL_MAX cells, with the other side following the aspect ratio of the image. When rendering, each
 * set model cell is mapped onto a grid whose cell count depends on the pixel size, and each covered grid
 * cell is filled with the average color of the image pixels below it. Painting with the left button sets
 * model cells; painting with any other button erases all model cells within the grid cell under the mouse.
 */
public class RegionPixelateFilterPlugin extends BasicFilter implements EditableFilter
{
    private static final long serialVersionUID = 6592860195353596506L;
    protected int pixelSize = 30;
    protected RegionPixelateControl control;
    public static final int MODEL_MAX = 100;
    int modelWidth;
    int modelHeight;
    boolean debug = false;
    Set<Point> modelPoints = new HashSet<>();
    Point lastPoint;

    public RegionPixelateFilterPlugin()
    {
        name = Msg.getString(this, "filters.regionPixelate.name");
        shortName = Msg.getString(this, "filters.regionPixelate.shortName");
        icon = Icons.small("region-pixelate");
        author = "Jordan Lee";
        version = "1.0";
        description = Msg.getString(this, "filters.regionPixelate.description");
        category = FilterProperties.FilterCategory.FUN;
        prescale = false;
        postscale = true;
        control = new RegionPixelateControl(this);
    }

    @Override
    public JPanel getControls()
    {
        control.sync();
        return control;
    }

    /**
     * Pixelation cells across the model width, e.g. model width 100 and pixel size 30 give 1000/30
     * = 33 cells.
     */
    private int getGridMax()
    {
        // Number of pixelation cells along the model width for the current pixel size
        return 10*modelWidth/pixelSize;
    }

    @Override
    public BufferedImage renderImage(BufferedImage bi)
    {
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Calculate model size based on aspect ratio
        if (w > h)
        {
            modelWidth = MODEL_MAX;
            // Model sides keep the image aspect ratio, e.g. a 1600x1200 image gives a 100x75
            // model.
            modelHeight = MODEL_MAX*h/w;
        }
        else
        {
            modelHeight = MODEL_MAX;
            modelWidth = MODEL_MAX*w/h;
        }
        // A zero grid would make w/gridMax divide by zero; as in hasPartAt, nothing is drawn.
        if (getGridMax() <= 0)
            return bi;
        Graphics2D g = bi.createGraphics();
        Set<Point> renderPoints = new HashSet<>();
        int gridMax = getGridMax();
        // Square drawn at position
        int side = w/gridMax;
        // Map model points onto the pixelation grid
        for (Point p : modelPoints)
        {
            // Several model cells fall into the same grid cell (model x 0 to 3 all map to grid x 0
            // when 100 maps to 33); the set makes each grid cell get filled only once.
            renderPoints.add(scale(p, modelWidth, gridMax));
        }
        // Overwrite directly on image
        for (Point p : renderPoints)
        {
            Point ip = scale(p, gridMax, w);
            g.setColor(debug ? Color.yellow : getAverageColor(bi, ip.x, ip.y, side, side));
            // Cell starts are rounded separately (30, 60, 90, 121 for 1000/33), so they can be 31
            // pixels apart; the extra pixel closes those gaps.
            g.fillRect(ip.x, ip.y, side+1, side+1);
        }
        g.dispose();
        return bi;
    }

    /**
     * Averages each channel, alpha included, over a rectangle clipped to the right and bottom
     * image edges.
     */
    private static Color getAverageColor(BufferedImage im, int xoff, int yoff, int w, int h)
    {
        w = Math.min(im.getWidth() - xoff, w);
        h = Math.min(im.getHeight() - yoff, h);
        try
        {
            // Scan size is the clipped width, so rows are packed without padding.
            int[] pixels = im.getRGB(xoff, yoff, w, h, null, 0, w);
            long alpha = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            for (int rgb : pixels)
            {
                // Unsigned shift after the mask keeps alpha in 0 to 255 despite the sign bit.
                alpha += (rgb & 0xff000000) >>> 24;
                r += (rgb & 0x00ff0000) >>> 16;
                g += (rgb & 0x0000ff00) >>> 8;
                b += (rgb & 0x000000ff);
            }
            r = r/pixels.length;
            g = g/pixels.length;
            b = b/pixels.length;
            alpha = alpha/pixels.length;
            return new Color((int)r, (int)g, (int)b, (int)alpha);
        }
        catch (NegativeArraySizeException ex)
        {
            return Color.black;
        }
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public int getPixelSize()
    {
        return pixelSize;
    }

    public void setPixelSize(int pixelSize)
    {
        this.pixelSize = pixelSize;
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        handleDrawing(e);
        // Saved after drawing so the next drag event fills the gap from this point; release clears
        // it so a new stroke does not join the previous one.
        lastPoint = e.getPoint();
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        handleDrawing(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        lastPoint = null;
    }

    private void handleDrawing(MouseEvent e)
    {
        if (SwingUtilities.isLeftMouseButton(e))
            forAllPoints(lastPoint, e.getPoint(), p -> setModelPoint(p));
        else
            forAllPoints(lastPoint, e.getPoint(), p -> clearModelPoint(p));
        renderPreview();
    }

    /**
     * Truncating integer scale, e.g. (55, 20) from 1000 to 100 gives (5, 2).
     */
    private static Point scale(Point p, int from, int to)
    {
        return new Point(p.x*to/from, p.y*to/from);
    }

    /**
     * Visits points between two ends by recursive halving. Midpoints round half up, so two
     * neighbouring points give one of them as the middle, which ends the recursion. Points can be
     * visited more than once; the set-based actions absorb that.
     */
    private static void doForAllPoints(Point from, Point to, Consumer<Point> action)
    {
        Point middle = new Point((int) (((from.x + to.x)/2.0) + 0.5), (int) (((from.y + to.y)/2.0) + 0.5));
        action.accept(middle);
        if (middle.equals(from) || middle.equals(to))
            return;
        doForAllPoints(from, middle, action);
        doForAllPoints(middle, to, action);
    }

    private static void forAllPoints(Point from, Point to, Consumer<Point> action)
    {
        // No stroke in progress, so only the current point is handled.
        if (from == null)
            action.accept(to);
        else
            doForAllPoints(from, to, action);
    }

    private void setModelPoint(Point mousePoint)
    {
        // Points outside the image are ignored.
        if (mousePoint.x >= 0 && mousePoint.y >= 0 && mousePoint.x < width && mousePoint.y < height)
            modelPoints.add(scale(mousePoint, width, modelWidth));
    }

    private void clearModelPoint(Point mousePoint)
    {
        // Without a model width, as in renderImage, there is no cell to erase.
        if (modelWidth > 0 && mousePoint.x >= 0 && mousePoint.y >= 0 && mousePoint.x < width && mousePoint.y < height)
        {
            // Erases every model cell that renderImage maps into the grid cell under the mouse
            int gridMax = getGridMax();
            Point gridPoint = scale(mousePoint, width, gridMax);
            modelPoints.removeIf(p -> scale(p, modelWidth, gridMax).equals(gridPoint));
        }
    }

    /**
     * Format is [[x,y],[x,y]], or [] when empty; pair order follows set iteration order.
     */
    public String getPoints()
    {
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        for (Point p : modelPoints)
        {
            buf.append('[');
            buf.append(p.x);
            buf.append(',');
            buf.append(p.y);
            buf.append(']');
            buf.append(',');
        }
        // Drop the trailing comma
        if (!modelPoints.isEmpty())
            buf.delete(buf.length()-1, buf.length());
        buf.append(']');
        return buf.toString();
    }

    /**
     * Replaces the whole set. Coordinates are read in pairs until tokens run out, so an empty
     * string gives no points and an unpaired last number is dropped.
     */
    public void setPoints(String points)
    {
        modelPoints = new HashSet<>();
        StringTokenizer tokens = new StringTokenizer(points, "[],");
        try
        {
            for (;;)
                modelPoints.add(new Point(Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken())));
        }
        catch (NoSuchElementException e)
        {
            // No more coordinates
        }
    }

    void reset()
    {
        modelPoints.clear();
        renderPreview();
    }

    public boolean hasParts()
    {
        return modelPoints != null && !modelPoints.isEmpty();
    }

    public boolean hasPartAt(double x, double y, int w, int h)
    {
        if (modelPoints.isEmpty() || w <= 0 || h <= 0)
            return false;
        // Model width and grid are recomputed from the given size, matching the arithmetic in
        // renderImage.
        int mw = w > h ? MODEL_MAX : MODEL_MAX*w/h;
        int gridMax = 10*mw/pixelSize;
        // A zero grid would make w/gridMax divide by zero.
        if (mw <= 0 || gridMax <= 0)
            return false;
        // Square drawn at position
        int side = w/gridMax;
        // Scale directly to render point
        for (Point p : modelPoints)
        {
            Point ip = scale(scale(p, mw, gridMax), gridMax, w);
            // Hit area includes the extra pixel that renderImage fills.
            if (x < ip.x || x >= ip.x + side+1 || y < ip.y || y >= ip.y + side+1)
                continue;
            return true;
        }
        return false;
    }

    /**
     * Part selection is not supported.
     */
    public void selectPartAt(double x, double y, int width, int height)
    {
    }
}

/*
 * Builds grayscale-to-white mask images that the filters in this package blend over photos as
 * vignettes. adjustBorder fills a white canvas and paints four half-transparent linear gradients,
 * one per edge, each fading from the given color at the outer edge to white toward the middle.
 * adjustCircleBorder paints an elliptical radial gradient from a white center to gray edges. Both
 * return a new TYPE_INT_RGB image of the requested size and share no state.
 */
package net.milenix.filters.flower;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class GradientBorder {
	
	 public BufferedImage adjustBorder(int width,int height,Color c){
		BufferedImage dstImg = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dstImg.createGraphics();
		Rectangle gArea = new Rectangle(0,0,width,height);
		g.setColor(Color.white);
		g.fill(gArea);
		// Each strip spans one eighth of the side, truncated by the cast; for example, width 800
		// gives 100-pixel left and right bands.
		int wSmall =(int)(0.125*width);
		int hSmall =(int)(0.125*height);
		// At 0.5 alpha a strip only half covers the white, and the corners, where two strips
		// overlap, get the color twice, so they end darker than the middle of an edge.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		Rectangle r = new Rectangle(0,0,wSmall,height);
		g.setPaint( new GradientPaint((int)r.getX(),(int)r.getY(),c, (int)r.getWidth(),(int)r.getY(), Color.white, true));
		g.fill(r);
		r = new Rectangle(0,0,width,hSmall); 
		g.setPaint( new GradientPaint((int)r.getX(),(int)r.getY(),c , (int)r.getX(), (int)r.getHeight(), Color.white, true));
		g.fill(r);
		
		r = new Rectangle(width-wSmall,0,wSmall,height); 
		g.setPaint( new GradientPaint((int)r.getX(),(int)r.getY(),Color.white , (int)(r.getX()+r.getWidth()), (int)r.getY(), c, true));
		g.fill(r);
		r = new Rectangle(0,height-hSmall,width,hSmall); 
		g.setPaint( new GradientPaint((int)r.getX(),(int)r.getY(),Color.white , (int)r.getX(), (int)(r.getY()+r.getHeight()), c, true));
		g.fill(r);
		return dstImg;
	 }
	 public BufferedImage adjustCircleBorder(int width,int height){
		 BufferedImage dstImg = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		 Graphics2D g = dstImg.createGraphics();
		 Rectangle frame = new Rectangle(width,height);
		 Color[] c = new Color[]{Color.white,Color.gray};
		 float[] f = {0.5f,1};
		 // This constructor fits the gradient to the frame, so a non-square frame gives an
		 // ellipse; white holds to half the radius, and NO_CYCLE keeps the corners beyond the
		 // radius gray.
		 RadialGradientPaint rad = new RadialGradientPaint(frame,f,c,MultipleGradientPaint.CycleMethod.NO_CYCLE);
		 g.setPaint(rad);
		 g.fill(frame);
		 return dstImg;
	 }
}

/*
 * Gives a darker Brannin-style look. A grayscale copy is taken from the converted input first. The
 * input is then desaturated and has the gray overlaid on it in place, and brightness/contrast then
 * produce dstImg. That image is multiplied with itself at 0.8 and finally resaturated. The
 * self-multiply step is what sets this filter apart from Sunflower.
 */
package net.milenix.filters.flower;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

public class Rainflower implements JAFilter{
        public String getName(){
			return "Rainflower";
		}
		public String getDescription(){
			return "effect like the Brannin filter in Instagram, but darker";
		}
		public BufferedImage filter(BufferedImage bi,Map params){
        if(bi.getSampleModel().getDataType()!=DataBuffer.TYPE_INT)
				bi = new ColortypeConvertion().convertType(bi ,BufferedImage.TYPE_INT_RGB);
				 BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType()); 
				// The gray copy is taken before applySaturation, so the overlay carries the
				// luminance of the unaltered input.
				BufferedImage tmp = getGrayScale(bi);

			bi =new ColorAdjustment().applySaturation(bi,-30d);
			Graphics2D g2= bi.createGraphics();
	   		 // bi is drawn onto itself before the composite changes, so the overlay that follows
	   		 // blends the gray into the desaturated pixels directly.
	   		 g2.drawImage(bi, 0, 0, null);
	   		 g2.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.7f));
	   		 g2.drawImage(tmp, 0,0, bi.getWidth(),bi.getHeight(),null);
	   		 g2.dispose();						
			dstImg =new ColorAdjustment().applyBrightnessAndContrast(bi,-10d,20d);

	   	Graphics2D g = dstImg.createGraphics();
	   	 g.drawImage(dstImg, 0, 0, null);

	   	 // Multiplying an image by itself squares each channel fraction, for example 0.5 becomes
	   	 // 0.25, so mid and dark tones drop most while white stays white; 0.8 limits how much of
	   	 // that is applied.
	   	 g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 0.8f));
	   	 g.drawImage(dstImg, 0,0, bi.getWidth(),bi.getHeight(),null);
	     g.dispose();
			
		dstImg=new ColorAdjustment().applySaturation(dstImg,30d);

		return dstImg;
		}
	private BufferedImage getGrayScale(BufferedImage bi){
				    Graphics2D g = bi.createGraphics();
				    RenderingHints rhs = g.getRenderingHints();
				     // Given one color space, ColorConvertOp converts the source to gray and then
				     // into the RGB destination, so each pixel ends with equal R, G and B.
				     ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				     ColorConvertOp theOp = new ColorConvertOp(cs,rhs);
				     BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),	BufferedImage.TYPE_INT_RGB); 
				     theOp.filter(bi,dstImg);
				     return dstImg;
		}
}

/*
 * Gives a Brannin-style look. It takes a grayscale copy of the converted input, desaturates the
 * input, and overlays the gray at 0.7 into the same image. Brightness/contrast then yield dstImg,
 * which is resaturated, and finally a flat beige fill is overlaid directly onto dstImg at 0.3.
 * Unlike Rainflower, there is no self-multiply, so tones stay lighter, and the beige tint is added
 * last.
 */
package net.milenix.filters.flower;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

public class Sunflower implements JAFilter{
	public String getName(){
			return "Sunflower";
		}
		public String getDescription(){
			return "effect like the Brannin filter in Instagram";
		}
		public BufferedImage filter(BufferedImage bi,Map params){
        if(bi.getSampleModel().getDataType()!=DataBuffer.TYPE_INT)
				bi = new ColortypeConvertion().convertType(bi ,BufferedImage.TYPE_INT_RGB);
				 BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType()); 
				// The gray copy is taken before desaturation, so the overlay uses the luminance of
				// the unaltered input.
				BufferedImage tmp = getGrayScale(bi);

			bi =new ColorAdjustment().applySaturation(bi,-30d);
			Graphics2D g2= bi.createGraphics();
	   		 // Drawing bi onto itself before the composite changes means the gray overlay then
	   		 // blends over the desaturated pixels in place.
	   		 g2.drawImage(bi, 0, 0, null);
	   		 g2.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.7f));
	   		 g2.drawImage(tmp, 0,0, bi.getWidth(),bi.getHeight(),null);

			dstImg =new ColorAdjustment().applyBrightnessAndContrast(bi,-10d,20d);

		dstImg=new ColorAdjustment().applySaturation(dstImg,30d);

		BufferedImage tmp2 = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
	   		  g2= tmp2.createGraphics();
	   		 // g2 is reused to fill the new tmp2 with the beige tint; it no longer paints into bi.
	   		 g2.setColor(new Color (220,210,170));
	   		 g2.fill(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
	   		Graphics2D g = dstImg.createGraphics();
	   		 g.drawImage(dstImg, 0, 0, null);

	   		 // Overlaying the beige (220,210,170) at 0.3 shifts tones toward warm yellow without
	   		 // replacing them.
	   		 g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.3f));
	   		 g.drawImage(tmp2, 0,0, bi.getWidth(),bi.getHeight(),null);


			return dstImg;
		}
	private BufferedImage getGrayScale(BufferedImage bi){
				    Graphics2D g = bi.createGraphics();
				    RenderingHints rhs = g.getRenderingHints();
				     ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				     // This op converts the source to gray and then into the RGB destination, so
				     // the output channels are equal.
				     ColorConvertOp theOp = new ColorConvertOp(cs,rhs);
				     BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),	BufferedImage.TYPE_INT_RGB); 
				     theOp.filter(bi,dstImg);
				     return dstImg;
		}
}

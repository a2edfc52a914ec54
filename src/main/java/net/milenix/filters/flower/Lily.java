/*
 * Gives a Lofi-style look. After converting to int RGB, it raises brightness and contrast and
 * builds a border mask by multiplying two gray GradientBorder vignettes together. It then
 * color-burns that mask over a copy of the photo in dstImg, so the gray edges darken while the
 * white middle leaves the center near its adjusted colors.
 */
package net.milenix.filters.flower;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

public class Lily implements JAFilter{
        public String getName(){
			return "Lily";
		}
		public String getDescription(){
			return "effect like the Lofi filter in Instagram";
		}
		/**
		 * Layouts other than DataBuffer.TYPE_INT are converted to int RGB first, and
		 * dstImg is created afterwards so it shares the converted type.
		 */
		public BufferedImage filter(BufferedImage bi,Map params){
            if(bi.getSampleModel().getDataType()!=DataBuffer.TYPE_INT)
				bi = new ColortypeConvertion().convertType(bi ,BufferedImage.TYPE_INT_RGB);
				BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType()); 
		     	bi =new ColorAdjustment().applyBrightnessAndContrast(bi,25d,30d);
				// Multiplying the 210 and 190 gray borders at 0.95 gives a deeper edge tone than
				// either border alone; tmp holds the combined mask that is later burned in.
				BufferedImage tmp = new GradientBorder().adjustBorder(bi.getWidth(), bi.getHeight(), new Color(210,210,210));
				BufferedImage tmp2 = new GradientBorder().adjustBorder(bi.getWidth(), bi.getHeight(), new Color(190, 190, 190));
				Graphics2D g = tmp.createGraphics();
				g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 0.95f));
				g.drawImage(tmp2, 0, 0, bi.getWidth(), bi.getHeight(), null);			
    	
			Graphics2D gdst = dstImg.createGraphics();
			gdst.drawImage(bi,0,0,null);
			gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.COLOR_BURN, 1f));
			 gdst.drawImage(tmp, 0, 0, bi.getWidth(), bi.getHeight(), null);
				   
		return dstImg;
		}
}

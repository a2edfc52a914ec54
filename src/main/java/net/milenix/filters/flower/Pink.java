/*
 * Gives an Early Bird-style look, using dstImg as the single canvas. The converted photo gets
 * brightness/contrast and two saturation cuts, and is drawn in. Three layers are then blended over
 * it in turn: the radial GradientBorder vignette multiplied at 0.7, a flat cream fill multiplied
 * at full strength, and the same cream overlaid at 0.3. Each blend reads the result of the one
 * before, so the order matters.
 */
package net.milenix.filters.flower;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

public class Pink implements JAFilter{
        public String getName(){
			return "Pink";
		}
		public String getDescription(){
			return "effect like the Early Bird filter in Instagram";
		}
		public BufferedImage filter(BufferedImage bi,Map params){
            // dstImg is created after any conversion so the types match.
            if(bi.getSampleModel().getDataType()!=DataBuffer.TYPE_INT)
				bi = new ColortypeConvertion().convertType(bi ,BufferedImage.TYPE_INT_RGB);
				 BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType()); 
				bi=new ColorAdjustment().applyBrightnessAndContrast(bi,-5d,10d);
				bi =new ColorAdjustment().applySaturation(bi,-25d);
				bi =new ColorAdjustment().applySaturation(bi,-10d);
			BufferedImage tmp = new GradientBorder().adjustCircleBorder(bi.getWidth(), bi.getHeight());
			Graphics2D gdst = dstImg.createGraphics();
			gdst.drawImage(bi,0,0,null);
			// Multiplying by the white-centered vignette keeps the center and darkens toward the
			// gray rim, and the 0.7 opacity softens that darkening.
			gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 0.7f));
			gdst.drawImage(tmp,0,0,bi.getWidth(),bi.getHeight(),null);
			BufferedImage tmpImg = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
			Graphics2D gt = tmpImg.createGraphics();
			gt.setColor(new Color (250,245,215));
			gt.fill(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
			// Multiplying by cream (250,245,215) lowers blue the most, by about 16 percent since
			// 215/255 is about 0.84, which gives the warm cast.
			gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 1f));
			gdst.drawImage(tmpImg,0,0,bi.getWidth(),bi.getHeight(),null);
			BufferedImage tmp2 = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = tmp2.createGraphics();
			g2.setColor(new Color (250,245,215));
			g2.fill(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
			gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.3f));
			gdst.drawImage(tmp2,0,0,bi.getWidth(),bi.getHeight(),null);
		return dstImg;
		}
}

/*
 * Gives an old, worn photo look, built in two layers on dstImg. First, a yellow fill with navy
 * lightened over it is multiplied at 0.75 over a paper texture, which is loaded from this class's
 * resources and turned a random number of quarter turns. That layer is overlaid on the photo at
 * 0.65. Second, the same two-gray GradientBorder mask that Lily uses is color-burned over the
 * result to darken the edges. Because the rotation is random, two runs on the same photo can
 * differ.
 */
package net.milenix.filters.flower;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jdesktop.swingx.graphics.BlendComposite;

import se.dradedex.milenix.JAFilter;

public class Thistle implements JAFilter{
        private int pixels[];
    public String getName(){
			return "Thistle";
		}
		public String getDescription(){
			return "gives your photo an old, used look";
		}
		public BufferedImage filter(BufferedImage bi,Map params){
        if(bi.getSampleModel().getDataType()!=DataBuffer.TYPE_INT)
    	    	bi = new ColortypeConvertion().convertType(bi ,BufferedImage.TYPE_INT_RGB); 
    				BufferedImage dstImg = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType()); 
    				BufferedImage tmp = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
    				Graphics2D gtmp = tmp.createGraphics();
   					gtmp.setColor(new Color(17,24,66));
   					 gtmp.fill(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
   					 BufferedImage tmp2 = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
   						Graphics2D gtmp2 = tmp2.createGraphics();
   						gtmp2.setColor(new Color(220,227,84));
   					gtmp2.fill(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
   					gtmp2.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.LIGHTEN,0.55f));
   					gtmp2.drawImage(tmp,0,0,bi.getWidth(),bi.getHeight(),null);

   					// If reading the resource throws IOException, texture stays this blank image
   					// of the photo's size, and the steps below still run on it.
   					BufferedImage texture = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
   				try{
   					// getResource resolves the file name relative to this class's package.
   					texture=ImageIO.read(getClass().getResource("texture_old_square.jpg"));
   					
   				}catch (IOException ex) {
            System.out.println("File doesn't exist");
              }
   					Random generator = new Random();
					// nextInt(4) yields 0 to 3 quarter turns; for example, 3 gives 270 degrees,
					// which the conversion below turns into 3π/2 radians.
					int random = generator.nextInt(4);
					double angle= 0;
                    for(int i=0;i<random;i++)
    					angle=angle+90;
    					angle=angle*Math.PI/180;
					AffineTransform aff = new AffineTransform();
   					// Rotating about the texture's center keeps a square texture inside its own
   					// bounds, and the null destination lets filter size the output.
   					aff.rotate(angle,texture.getWidth()/2.0,texture.getHeight()/2.0);
   					BufferedImageOp bio = new AffineTransformOp(aff,AffineTransformOp.TYPE_BILINEAR);
   					texture=bio.filter(texture,null);
   					 tmp = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
   					 gtmp =tmp.createGraphics();
   					 // The texture is stretched to the photo's size whatever its own dimensions.
   					 gtmp.drawImage(texture,0,0,bi.getWidth(),bi.getHeight(),null);
   					gtmp.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY,0.75f));
   					gtmp.drawImage(tmp2,0,0,bi.getWidth(),bi.getHeight(),null);

   					Graphics2D gdst= dstImg.createGraphics();
   					
    				gdst.drawImage(bi,0,0,null);
   					// dstImg already holds the photo, so this overlay at 0.65 lets the tinted
   					// texture show through while keeping the photo's detail.
   					gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.65f));
   					gdst.drawImage(tmp,0,0,bi.getWidth(),bi.getHeight(),null);
   					//Layer 2
   					
   					    tmp = new GradientBorder().adjustBorder(bi.getWidth(),bi.getHeight(),new Color(210,210,210));
   						tmp2 = new GradientBorder().adjustBorder(bi.getWidth(),bi.getHeight(),new Color(190,190,190));
   						Graphics2D g = tmp.createGraphics();
   						g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 0.95f)); 
   						g.drawImage(tmp2,0,0,bi.getWidth(),bi.getHeight(),null);

   					gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.COLOR_BURN, 1f));
   					gdst.drawImage(tmp,0,0,bi.getWidth(),bi.getHeight(),null);
   					
		return dstImg;
		}
}

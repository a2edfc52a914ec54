/*
 * Provides two independent operations. sharpenFilter convolves the image with a 3x3 kernel, and
 * blurFilter runs repeated box blurs through the nested Pixels helper. The strength field, changed
 * through setStrength, is read on each blurFilter call, and passes fixes how many box blurs run.
 */
package net.milenix.filters.flower;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

public class SharpenAdjustment {
	private BufferedImage convertType(BufferedImage src, int type) {
    	// With no target color space, the op converts from the source's color space to the
    	// destination's, which here changes the pixel layout to the requested type.
    	ColorConvertOp cco = new ColorConvertOp(null);
    	BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), type);
    	cco.filter(src, dest);
    	return dest;
  	}
  	public BufferedImage sharpenFilter(BufferedImage bi) {
                bi.createGraphics();
      			 // TYPE_3BYTE_BGR is converted to int RGB before convolving.
      			 if(bi.getType()==BufferedImage.TYPE_3BYTE_BGR)
					bi=convertType(bi,BufferedImage.TYPE_INT_RGB);
     			// The weights sum to 1.0 (2.2 minus four times 0.3), so flat areas keep their
     			// brightness while edges are boosted.
     			float[] sharpen_data = new float[] {
     				0.0f,  -0.3f, 0.0f,
     				-0.3f, 2.2f, -0.3f,
     				0.0f,  -0.3f, 0.0f
     				};

			     Kernel p_kernel = new Kernel(3,3,sharpen_data);
     			 // EDGE_NO_OP copies the one-pixel border unchanged because the kernel does not
     			 // fit there, and a null destination makes filter create a new image.
     			 BufferedImageOp op = new ConvolveOp(p_kernel, ConvolveOp.EDGE_NO_OP, null);
    			 bi=op.filter(bi,null);

    			return bi;
    	}
    	/**
 * Box blur on an RGB copy of an image. Each pass blurs every row using running sums
 * and writes the result transposed, so two passes blur along both axes.
 */
      	private static class Pixels{
   private int width;
   private int height;
   private int[] pixels;
   private int[] newPixels;
   private BufferedImage img;
   
   /**
    * With alwaysCopy false, an image already backed by ints is blurred in place; otherwise it is
    * drawn into a new TYPE_INT_RGB image. pixels is that image's own array, so writing to it
    * changes the image.
    */
   public Pixels(BufferedImage in, boolean alwaysCopy) {
      this.width=in.getWidth();
      this.height=in.getHeight();
      this.newPixels = new int[this.width*this.height];
      DataBuffer db = in.getRaster().getDataBuffer();
      if( (db instanceof DataBufferInt) && (!alwaysCopy) ) {
         this.img=in;
      } else {
         this.img=new BufferedImage(this.width,this.height,BufferedImage.TYPE_INT_RGB);
         Graphics g = img.getGraphics();
         g.drawImage(in, 0, 0, null);
         g.dispose();
         db = this.img.getRaster().getDataBuffer();
      }
      DataBufferInt dbi = (DataBufferInt)db;
      this.pixels = dbi.getData();
   }
   
   public BufferedImage getImage() {
      return this.img;
   }

   /**
    * rSum[k] holds the sum of the first k pixels of a row (rSum[0] stays 0), so each window total
    * is a single subtraction. The window is clamped to the row: with width 10 and radius 2, x=0
    * averages 3 pixels and x=5 averages pixels 3 to 7. Results go to newPixels at x*height+y,
    * which transposes them, and the swap then exchanges the arrays and the dimensions.
    */
   private void blurAlongXAndRotate(int radius) {
      int[] rSum = new int[width+1];
      int[] gSum = new int[width+1];
      int[] bSum = new int[width+1];
      int x, y, pix, divider, start, end;
      int r, g, b;
      
      int _w = this.width;
      int _h = this.height;

      for(y=0; y<_h; y++) {
         r=0; g=0; b=0;
         for(x=0; x<_w; x++) {
            pix = pixels[y*_w + x];
            r+=(pix>>16) & 0xff;
            g+=(pix>>8) & 0xff;
            b+=pix & 0xff;
            rSum[x+1] = r;
            gSum[x+1] = g;
            bSum[x+1] = b;
         }
         for(x=0; x<_w; x++) {
            start = x-radius;
            if(start<0) start = 0;
            end = x+radius+1;
            if(end>_w) end=_w;
            divider = end-start;
            r = rSum[end] - rSum[start];
            g = gSum[end] - gSum[start];
            b = bSum[end] - bSum[start];
            r/=divider;
            g/=divider;
            b/=divider;
            this.newPixels[x*_h +y] = (r<<16) | (g<<8) | b;
         }
      }
      int[] tmppix = this.pixels;
      this.pixels = this.newPixels;
      this.newPixels = tmppix;
      int itmp=_h;
      this.height=_w;
      this.width=itmp;
   }
   
   /**
    * The radius is a fraction of the shorter side. Two transposing passes put the result back in
    * the original array, which is the image's buffer, and restore width and height.
    */
   public void boxBlur(float radius) {
      int size = (this.width < this.height)?this.width:this.height;
      int r = (int)(radius*size);
      this.blurAlongXAndRotate(r);
      this.blurAlongXAndRotate(r);
   }
   
}
protected int passes = 3;
protected int strength = 5;
public BufferedImage blurFilter(BufferedImage bi) {
	Pixels giveMePixels = new Pixels(bi, true);
		// The strength fraction is cubed and then scaled by 0.1: strength 50 gives 0.0125, a
		// radius of 12 on a 1000-pixel side, while the default 5 gives 0.0000125, which truncates
		// to radius 0 below 80000 pixels.
		float r=strength / 100f;
		r*=r*r;
      for( int i=0; i<passes; i++) giveMePixels.boxBlur((r * 0.1f));
      	return giveMePixels.getImage();
}
public void setStrength(int i) {
	this.strength=i;
}
}

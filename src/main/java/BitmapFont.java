import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Bitmap-based font drawn from a single strip image.
//
public final class BitmapFont
{
   // The font image, the glyph coordinates, the hashtable used to
   // look up information by character, the charset used, and the
   // precise locus on the screen where the next thing should be drawn.

   private Image fontImage;

   /**
    * Entry i describes charset character i, so the width table must not be longer than charset.
    */
   private int[] glyphWidths;
   private int[] glyphOffsets;
   /**
    * Maps a one-character string to {x offset in the strip, width}.
    */
   private Hashtable glyphMap;

   public static final String charset
      = "acdegimorstuw:,.! 0123456789AGS\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f()\"-*#<?/";
   private char[] charTable;

   private int cursorX = 0;
   private int cursorY = 0;

   public BitmapFont(String resName, int[] widthTable, byte dummy) {

      glyphMap = new Hashtable();
      
      // Initialize the character table.

      charTable = charset.toCharArray();
      
      // Load the image containing the bitmaps for all the glyphs.

      loadImage(resName);

      // Initialize the information about all the characters.

      glyphWidths  = new int[widthTable.length];
      glyphOffsets = new int[widthTable.length];

      // Now, scan through the characters in the bitmap, building entries for 
	// each character and recording its x-coordinate and width.

      for (int i=0; i< widthTable.length; i++)
      {
         glyphWidths[i]  = widthTable[i];
	 if( i != 0)
	 {
         	// Glyphs sit side by side in the strip, so each offset is the running sum of the
         	// widths before it. Widths {3,5,4} give offsets {0,3,8}.
         	glyphOffsets[i] = glyphOffsets[i-1]+glyphWidths[i-1];
	 }
      }	
	
      // Place all the glyph width/coordinate information into the hashtable so
	// that it can be retrieved quickly.
      for( int i=0; i<widthTable.length; i++)
      {
		
	 // A repeated charset character would keep only the metrics of its last entry.
	 glyphMap.put(String.valueOf(charTable[i]) , new Integer[] { new Integer(glyphOffsets[i]), new Integer(glyphWidths[i]) });
      }

   }

   public final int getHeight() { return fontImage.getHeight(); }
   
     // This draw routine draws a string to the screen one character at a
     // time by calling the character drawing routines.  The input x, y coordinates
     // are adjusted for the anchor and advanced for each character.
	
   public final void drawString(Graphics g, String string, int x, int y, int anchor) {
	
      if (string == null) return;

      // The caller's clip is saved because drawGlyph resets the clip to the full screen after each
      // glyph, and it is restored after the last one.
      int clipxStart = g.getClipX();
      int clipyStart = g.getClipY();
      int clipwStart = g.getClipWidth();
      int cliphStart = g.getClipHeight();


      char[] charArray = string.toCharArray();
	
      // Decode and remember the coordinate for the string.

      cursorX = x;
      cursorY = y;
      
      // Only these anchor pairs are adjusted; any other anchor draws from x,y as top-left.
      switch(anchor)
      {
         case Graphics.TOP | Graphics.HCENTER:
                 cursorX -= measureWidth(string)>>1;
                 break;
         case Graphics.TOP | Graphics.RIGHT:
                 cursorX -= measureWidth(string);
                 break;
         case Graphics.BOTTOM | Graphics.HCENTER:
                 cursorX -= measureWidth(string)>>1;
                 cursorY -= getCharHeight();
                 break;
         case Graphics.BOTTOM | Graphics.LEFT:
         // BASELINE is treated the same as BOTTOM, using the full image height.
         case Graphics.BASELINE | Graphics.LEFT:
                 cursorY -= getCharHeight();
                 break;
         case Graphics.BOTTOM | Graphics.RIGHT:
         case Graphics.BASELINE | Graphics.RIGHT:
                 cursorX -= measureWidth(string);
                 cursorY -= getCharHeight();
                 break;
         default: break;
      }

	
      // Loop doing characters.

      for(int i=0; i<charArray.length; i++) {
         // Only draw characters that are in the font character set.

         if (glyphMap.containsKey(String.valueOf(charArray[i]))) {

            // The caller's clip is restored before each glyph so drawGlyph can narrow it to just
            // that glyph.
            g.setClip(clipxStart, clipyStart, clipwStart, cliphStart);
            drawChar(g, charArray[i], cursorX, cursorY, Graphics.LEFT| Graphics.TOP);

            // Move the cursor normally.

            Integer[] myChar = (Integer[])glyphMap.get(String.valueOf(charArray[i]));
            // Each glyph advances by its width plus one pixel of spacing, matching measureWidth.
            cursorX += ( myChar[1].intValue() + 1 );

         }
      }
      g.setClip(clipxStart, clipyStart, clipwStart, cliphStart);
   }

   // Looks up the glyph offset and width of a character and draws it.
	 
    private void drawChar(Graphics g, char c, int x, int y, int anchor) {

	// Callers must pass only characters present in glyphMap; lastGlyphMetrics keeps the last glyph
	// looked up.
	lastGlyphMetrics = (Integer[])(glyphMap.get(String.valueOf(c)));
	int glyphOffset = lastGlyphMetrics[0].intValue();
        int glyphwidth = lastGlyphMetrics[1].intValue();
	
        // Normal drawing code.
        drawGlyph(g, fontImage, glyphOffset ,0, glyphwidth ,
            fontImage.getHeight() , x , y ,anchor);
    }
	
    // Draw a character by non-scaled drawing.
    // This routine does the low level work of setting the clip rectangle and then 
    // drawing the characters into x, y from srcX, srcY. Once the drawing is done, the
    // clip is reset to the full 240x320 screen.
	
    private static void drawGlyph(Graphics graphics, Image source,
         int srcX, int srcY, int width, int height, int x, int y, int anchor) {

        if(source == null) {
            return;
        }
        // The anchor moves the destination box. With HCENTER and width 6, dx is x-3.
        int dx = x + alignOffsetX(width, anchor);
        int dy = y + alignOffsetY(height, anchor);
        // clipRect intersects with the current clip, so only the glyph's box in the strip shows.
        graphics.clipRect(dx, dy, width, height);
        int clipWidth = graphics.getClipWidth();
        int clipWidthCheck = graphics.getClipWidth();
        if((clipWidth | clipWidthCheck) > 0) {
            // The whole strip is shifted left by srcX so the wanted glyph lands at dx,dy.
            graphics.drawImage(source, dx - srcX, dy - srcY, Graphics.LEFT
                | Graphics.TOP);
        }
        // The clip is reset to a fixed 240x320 screen, not to the clip the caller had.
        graphics.setClip(0, 0, 240, 320);
    }

    // Horizontal offset for centred or right-aligned anchors.
    private static int alignOffsetX(int size, int anchor) {
        // HCENTER is tested before RIGHT, so HCENTER takes priority when both bits are set.
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(size >>> 1);
        }
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -size;
        }
        return 0;
    }

    // Vertical offset for centred or bottom-aligned anchors.
    private static int alignOffsetY(int size, int anchor) {
        // VCENTER is tested before BOTTOM; BASELINE gets no vertical offset here.
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(size >>> 1);
        }
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -size;
        }
        return 0;
    }

    // This routine is used to load the images that make up the font.  It uses a
    // try-catch block to trap strange errors that might occur.

    private void loadImage(String resName) {
        try {
            // On failure fontImage stays null; drawGlyph then draws nothing, but getHeight would
            // fail.
            fontImage = Image.createImage(resName);
        } catch(Exception e) {
		  e.printStackTrace();
            System.out.println("image creation error");
        }
        System.gc();
    }

    // Metrics of the last drawn glyph
    Integer[] lastGlyphMetrics;

    // Width of the drawable characters of a string, with one pixel spacing after each.
    private int measureWidth(String s) {
        if (s == null)
		return 0;
        int l = 0;
        int i = 0;
	  char[] charArray = s.toCharArray();
        for (l = 0; l < s.length(); l++)
        {
         if (glyphMap.containsKey(String.valueOf(charArray[l])))
            {
                Integer[] metrics = (Integer[])glyphMap.get(String.valueOf(charArray[l]));
                // Characters not in the font add nothing. With widths 3 and 5 the result is
                // 3+1+5+1 = 10.
                i += metrics[1].intValue() + 1;
            }
        }
	
        return i;
    }
    private int getCharHeight() {
        return fontImage.getHeight();
    }

}

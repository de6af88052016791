import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{
  
/**
* Field to store the currently used font, data is used for all drawing and other calc...
* 
*/
  private static FontSheet currentFont = null;
/**
 * Table holding the line height for each font index (returned by 'getAdvance').
 * 
 */
  private static byte[] advances;
  /**
   * Per-font-index tables, indexed by fontidx 0 to 2. Any other fontidx throws
   * ArrayIndexOutOfBoundsException in the drawing and width methods.
   */
  private static byte[] lineGap = { 0, 0, 0 };
  /**
   * Extra horizontal pixels after each glyph; -1 makes glyphs of font index 2 overlap by one
   * pixel.
   */
  private static byte[] charGap = { 0, 0, -1 };
  /**
   * Fallback character for each font index. Its glyph height sets the line advance, and its width
   * is used for chars the sheet lacks and for the scroll margin.
   */
  private static char[] fallbackChars = { '4', 'e', '4' };
  
/**
 * Hashtable holding the usecount for a loaded font sheet, when the last user releases it, the image
 * is disposed so it can be garbage collected.
 * 
 */
  private static Hashtable useCounts = new Hashtable(20);

/**
 * Hastable holding all registered font sheets. This is a map of hastables:
 * 
 * fontTable["fontfile"]["fontsheetname"] // loaded font sheet for a certain font sheet in a font
 * file
 * 
 */
  private static Hashtable fontTable = new Hashtable(10);

/**
 * Internal to keep track of current clipping region.
 * 
 */
  private static int clipX, clipY, clipW, clipH;
  /**
   * False means no internal clip, and drawImageClipped then limits drawing only by the region
   * passed to it.
   */
  private static boolean clipActive = false;
  
/**
 * Sets the font sheet used by the drawing and width methods and computes the line heights.
 * 
 * @param font The FontSheet to use for drawing and width calculations.
 * @see FontSheet
 */
  public final static void setFont(final FontSheet font)
  {
    // setFont must run before any drawing, width or advance call, since those read currentFont and
    // advances. Each font index gets the height of its fallback character plus lineGap as its
    // advance. The fallback character must therefore have a glyph in the sheet, or the lookup
    // throws.
    currentFont = font;

    advances = new byte[3];
    for (int i=0; i<3; i++)
    {
      advances[i] = (byte)(currentFont.glyphs[charIndex(fallbackChars[i], i)].height + lineGap[i]);
    }  
  }

  /**
   * Returns the index number for looking up font bitmaps of the specified char at the specified font.
   * 
   * @param c The character to look the position for.
   * @param fontSheet The font index.
   * 
   * @return The index, or -1 if the char is not in the font.
   */
  private final static int charIndex(char c, final int fontSheet)
  {
    // All three font indices share one glyph array. Sheet 0 uses 1-26 for upper case, 27-52 for
    // lower case, 53-62 for digits, 63-88 for punctuation, then accented letters. Example: 'c' on
    // sheet 0 gives 27 + 2 = 29. Unlisted chars and unknown sheet numbers give -1.
    int position = -1;

    switch (fontSheet)
    {
    // Sheet 0 has separate upper and lower case glyphs. The three quote forms share glyph 63.
    case 0:
      if (c >= 'a' && c <= 'z')
      {
        position = 27 + c - 'a';
      }
      else if (c >= 'A' && c <= 'Z')
      {
        position = 1 + c - 'A';
      }
      else if (c >= '0' && c <= '9')
      {
        position = 53 + c - '0';
      }
      else if (c == 'À')
      {
        position = 89;
      }
      else if (c == 'Â')
      {
        position = 90;
      }
      else if (c == 'Æ')
      {
        position = 91;
      }
      else if (c == 'Ä')
      {
        position = 92;
      }
      else if (c == 'Ą')
      {
        position = 93;
      }
      else if (c == 'Á')
      {
        position = 94;
      }
      else if (c == 'Ç')
      {
        position = 95;
      }
      else if (c == 'Ć')
      {
        position = 96;
      }
      else if (c == 'Č')
      {
        position = 97;
      }
      else if (c == 'Ď')
      {
        position = 98;
      }
      else if (c == 'Œ')
      {
        position = 99;
      }
      else if (c == 'Ē')
      {
        position = 100;
      }
      else if (c == 'È')
      {
        position = 101;
      }
      else if (c == 'Ê')
      {
        position = 102;
      }
      else if (c == 'Ę')
      {
        position = 103;
      }
      else if (c == 'É')
      {
        position = 104;
      }
      else if (c == 'Ě')
      {
        position = 105;
      }
      else if (c == 'Î')
      {
        position = 106;
      }
      else if (c == 'Ï')
      {
        position = 107;
      }
      else if (c == 'Ì')
      {
        position = 108;
      }
      else if (c == 'Í')
      {
        position = 109;
      }
      else if (c == 'Ł')
      {
        position = 110;
      }
      else if (c == 'Ń')
      {
        position = 111;
      }
      else if (c == 'Ň')
      {
        position = 112;
      }
      else if (c == 'Ñ')
      {
        position = 113;
      }
      else if (c == 'Ò')
      {
        position = 114;
      }
      else if (c == 'Ô')
      {
        position = 115;
      }
      else if (c == 'Ö')
      {
        position = 116;
      }
      else if (c == 'Ó')
      {
        position = 117;
      }
      else if (c == 'Ř')
      {
        position = 118;
      }
      else if (c == 'Ś')
      {
        position = 119;
      }
      else if (c == 'Š')
      {
        position = 120;
      }
      else if (c == 'ß')
      {
        position = 121;
      }
      else if (c == 'Ť')
      {
        position = 122;
      }
      else if (c == 'Ù')
      {
        position = 123;
      }
      else if (c == 'Û')
      {
        position = 124;
      }
      else if (c == 'Ū')
      {
        position = 125;
      }
      else if (c == 'Ú')
      {
        position = 126;
      }
      else if (c == 'Ü')
      {
        position = 127;
      }
      else if (c == 'Ů')
      {
        position = 128;
      }
      else if (c == 'Ý')
      {
        position = 129;
      }
      else if (c == 'Ż')
      {
        position = 130;
      }
      else if (c == 'Ž')
      {
        position = 131;
      }
      else if (c == 'Ź')
      {
        position = 132;
      }
      else if (c == 'à')
      {
        position = 138;
      }
      else if (c == 'â')
      {
        position = 139;
      }
      else if (c == 'æ')
      {
        position = 140;
      }
      else if (c == 'ä')
      {
        position = 141;
      }
      else if (c == 'ą')
      {
        position = 142;
      }
      else if (c == 'á')
      {
        position = 143;
      }
      else if (c == 'ç')
      {
        position = 144;
      }
      else if (c == 'ć')
      {
        position = 145;
      }
      else if (c == 'č')
      {
        position = 146;
      }
      else if (c == 'ď')
      {
        position = 147;
      }
      else if (c == 'œ')
      {
        position = 148;
      }
      else if (c == 'ē')
      {
        position = 149;
      }
      else if (c == 'è')
      {
        position = 150;
      }
      else if (c == 'ê')
      {
        position = 151;
      }
      else if (c == 'ę')
      {
        position = 152;
      }
      else if (c == 'é')
      {
        position = 153;
      }
      else if (c == 'ě')
      {
        position = 154;
      }
      else if (c == 'î')
      {
        position = 155;
      }
      else if (c == 'ï')
      {
        position = 156;
      }
      else if (c == 'ì')
      {
        position = 157;
      }
      else if (c == 'í')
      {
        position = 158;
      }
      else if (c == 'ł')
      {
        position = 159;
      }
      else if (c == 'ń')
      {
        position = 160;
      }
      else if (c == 'ň')
      {
        position = 161;
      }
      else if (c == 'ñ')
      {
        position = 162;
      }
      else if (c == 'ò')
      {
        position = 163;
      }
      else if (c == 'ô')
      {
        position = 164;
      }
      else if (c == 'ö')
      {
        position = 165;
      }
      else if (c == 'ó')
      {
        position = 166;
      }
      else if (c == 'ř')
      {
        position = 167;
      }
      else if (c == 'ś')
      {
        position = 168;
      }
      else if (c == 'š')
      {
        position = 169;
      }
      else if (c == 'ť')
      {
        position = 170;
      }
      else if (c == 'ù')
      {
        position = 171;
      }
      else if (c == 'û')
      {
        position = 172;
      }
      else if (c == 'ū')
      {
        position = 173;
      }
      else if (c == 'ú')
      {
        position = 174;
      }
      else if (c == 'ü')
      {
        position = 175;
      }
      else if (c == 'ů')
      {
        position = 176;
      }
      else if (c == 'ý')
      {
        position = 177;
      }
      else if (c == 'ż')
      {
        position = 178;
      }
      else if (c == 'ź')
      {
        position = 179;
      }
      else if (c == 'ž')
      {
        position = 180;
      }
      else if (c == 'ş')
      {
        position = 307;
      }
      else if (c == 'ğ')
      {
        position = 308;
      }
      else if (c == 'ı')
      {
        position = 306;
      }
      else if (c == 'Ş')
      {
        position = 304;
      }
      else if (c == 'Ğ')
      {
        position = 305;
      }
      else if (c == 'İ')
      {
        position = 303;
      }
      else if (c == '¡')
      {
        position = 133;
      }
      else if (c == '¿')
      {
        position = 134;
      }
      else if (c == '~')
      {
        position = 135;
      }
      else if (c == '£')
      {
        position = 137;
      }
      else if (c == '\"' || c == '»' || c == '«')
      {
        position = 63;
      }
      else if (c == '\'')
      {
        position = 64;
      }
      else if (c == '(')
      {
        position = 65;
      }
      else if (c == ')')
      {
        position = 66;
      }
      else if (c == '@')
      {
        position = 67;
      }
      else if (c == ':')
      {
        position = 68;
      }
      else if (c == ';')
      {
        position = 69;
      }
      else if (c == '.')
      {
        position = 70;
      }
      else if (c == ',')
      {
        position = 71;
      }
      else if (c == '+')
      {
        position = 72;
      }
      else if (c == '-' || c == 0x880)
      {
        position = 73;
      }
      else if (c == '!')
      {
        position = 74;
      }
      else if (c == '?')
      {
        position = 75;
      }
      else if (c == '*')
      {
        position = 76;
      }
      else if (c == '#')
      {
        position = 77;
      }
      else if (c == '%')
      {
        position = 78;
      }
      else if (c == 0x2116)
      {
        position = 79;
      }
      else if (c == '$')
      {
        position = 80;
      }
      else if (c == '^')
      {
        position = 81;
      }
      else if (c == '&')
      {
        position = 82;
      }
      else if (c == '[')
      {
        position = 83;
      }
      else if (c == ']')
      {
        position = 84;
      }
      else if (c == '<')
      {
        position = 85;
      }
      else if (c == '>')
      {
        position = 86;
      }
      else if (c == '/')
      {
        position = 87;
      }
      else if (c == '=')
      {
        position = 88;
      }
      break;

    // Sheet 1 folds case: 'a' and 'A' both give 181, and each accented pair shares one glyph. All
    // bracket kinds share 212 and 213.
    case 1:
      if (c >= 'a' && c <= 'z')
      {
        position = 181 + c - 'a';
      }
      else if (c >= 'A' && c <= 'Z')
      {
        position = 181 + c - 'A';
      }
      else if (c >= '0' && c <= '9')
      {
        position = 236 + c - '0';
      }
      else if (c == 'à' || c == 'À')
      {
        position = 246;
      }
      else if (c == 'â' || c == 'Â')
      {
        position = 247;
      }
      else if (c == 'æ' || c == 'Æ')
      {
        position = 248;
      }
      else if (c == 'ä' || c == 'Ä')
      {
        position = 249;
      }
      else if (c == 'ą' || c == 'Ą')
      {
        position = 250;
      }
      else if (c == 'á' || c == 'Á')
      {
        position = 251;
      }
      else if (c == 'ç' || c == 'Ç')
      {
        position = 252;
      }
      else if (c == 'ć' || c == 'Ć')
      {
        position = 253;
      }
      else if (c == 'č' || c == 'Č')
      {
        position = 254;
      }
      else if (c == 'ď' || c == 'Ď')
      {
        position = 255;
      }
      else if (c == 'œ' || c == 'Œ')
      {
        position = 256;
      }
      else if (c == 'ē' || c == 'Ē')
      {
        position = 257;
      }
      else if (c == 'è' || c == 'È')
      {
        position = 258;
      }
      else if (c == 'ê' || c == 'Ê')
      {
        position = 259;
      }
      else if (c == 'ę' || c == 'Ę')
      {
        position = 260;
      }
      else if (c == 'é' || c == 'É')
      {
        position = 261;
      }
      else if (c == 'ě' || c == 'Ě')
      {
        position = 262;
      }
      else if (c == 'î' || c == 'Î')
      {
        position = 263;
      }
      else if (c == 'ï' || c == 'Ï')
      {
        position = 264;
      }
      else if (c == 'ì' || c == 'Ì')
      {
        position = 265;
      }
      else if (c == 'í' || c == 'Í')
      {
        position = 266;
      }
      else if (c == 'ł' || c == 'Ł')
      {
        position = 267;
      }
      else if (c == 'ń' || c == 'Ń')
      {
        position = 268;
      }
      else if (c == 'ň' || c == 'Ň')
      {
        position = 269;
      }
      else if (c == 'ñ' || c == 'Ñ')
      {
        position = 270;
      }
      else if (c == 'ò' || c == 'Ò')
      {
        position = 271;
      }
      else if (c == 'ô' || c == 'Ô')
      {
        position = 272;
      }
      else if (c == 'ö' || c == 'Ö')
      {
        position = 273;
      }
      else if (c == 'ó' || c == 'Ó')
      {
        position = 274;
      }
      else if (c == 'ř' || c == 'Ř')
      {
        position = 275;
      }
      else if (c == 'ś' || c == 'Ś')
      {
        position = 276;
      }
      else if (c == 'š' || c == 'Š')
      {
        position = 277;
      }
      else if (c == 'ť' || c == 'Ť')
      {
        position = 278;
      }
      else if (c == 'ù' || c == 'Ù')
      {
        position = 279;
      }
      else if (c == 'û' || c == 'Û')
      {
        position = 280;
      }
      else if (c == 'ū' || c == 'Ū')
      {
        position = 281;
      }
      else if (c == 'ú' || c == 'Ú')
      {
        position = 282;
      }
      else if (c == 'ü' || c == 'Ü')
      {
        position = 283;
      }
      else if (c == 'ů' || c == 'Ů')
      {
        position = 284;
      }
      else if (c == 'ý' || c == 'Ý')
      {
        position = 285;
      }
      else if (c == 'ż' || c == 'Ż')
      {
        position = 286;
      }
      else if (c == 'ź' || c == 'Ź')
      {
        position = 287;
      }
      else if (c == 'ž' || c == 'Ž')
      {
        position = 288;
      }
      else if (c == 'ß')
      {
        position = 300;
      }
      else if (c == '¡')
      {
        position = 302;
      }
      else if (c == '¿')
      {
        position = 301;
      }
      else if (c == 0x130 || c == 'ı')
      {
        position = 309;
      }
      else if (c == 'Ş' || c == 'ş')
      {
        position = 310;
      }
      else if (c == 'Ğ' || c == 'ğ')
      {
        position = 311;
      }
      else if (c == 0x2116)
      {
        position = 207;
      }
      else if (c == '#')
      {
        position = 208;
      }
      else if (c == '$')
      {
        position = 209;
      }
      else if (c == '^')
      {
        position = 210;
      }
      else if (c == '&')
      {
        position = 211;
      }
      else if (c == '(' || c == '[' || c == '{')
      {
        position = 212;
      }
      else if (c == ')' || c == ']' || c == '}')
      {
        position = 213;
      }
      else if (c == '<')
      {
        position = 214;
      }
      else if (c == '>')
      {
        position = 215;
      }
      else if (c == '|')
      {
        position = 216;
      }
      else if (c == '_')
      {
        position = 217;
      }
      else if (c == '@')
      {
        position = 220;
      }
      else if (c == ':')
      {
        position = 223;
      }
      else if (c == ';')
      {
        position = 224;
      }
      else if (c == ',')
      {
        position = 225;
      }
      else if (c == '.')
      {
        position = 226;
      }
      else if (c == '+')
      {
        position = 227;
      }
      else if (c == '-' || c == 0x880)
      {
        position = 228;
      }
      else if (c == '!')
      {
        position = 229;
      }
      else if (c == '?')
      {
        position = 230;
      }
      else if (c == '*')
      {
        position = 231;
      }
      else if (c == '%')
      {
        position = 232;
      }
      else if (c == '/')
      {
        position = 233;
      }
      else if (c == '\"' || c == '\'')
      {
        position = 234;
      }
      else if (c == '=')
      {
        position = 235;
      }

      break;

    // Sheet 2 holds only digits and ':', so any other char drawn with it takes the fallback width.
    case 2:
      if (c >= '0' && c <= '9')
      {
        position = 289 + c - '0';
      }
      else if (c == ':')
      {
        position = 299;
      }
      break;
    }
    return position;
  }

  /**
   * Returns the current advance value (distance between lines).
   * 
   * @return The height.
   */
  public final static int getAdvance(final int fontIndex)
  {
    // Valid only after setFont; the value already includes lineGap for that index.
    return advances[fontIndex];
  }

  /**
   * Draws a string with the current font sheet.
   * 
   * @param g The graphics to draw with.
   * @param x The x position to draw the string.
   * @param y The y position to draw the string.
   * @param str The string to draw.
   * @param fontidx The font index.
   */
  public final static void drawString(final Graphics g, final int x, final int y,
                                      final String str, final int fontidx)
  {
    if (str == null)
    {
      return;
    }
    final GlyphRect[] rects = currentFont.glyphs;
    
    final byte lineHeight = advances[fontidx];
    int currx = x;
    int curry = y;
    int tmpy;
    
    // Unknown characters advance by this width, without the charGap that known glyphs add.
    final int fallbackCharWidth = rects[charIndex(fallbackChars[fontidx], fontidx)].width;
    for (int i = 0; (i != str.length()); i+=1)
    {
      final char c = str.charAt(i);
      final int temp = charIndex(c, fontidx);
      
      // Null entries are glyph indices absent from the font file; they are skipped like unknown
      // chars.
      if ((temp >= 0) && (temp < rects.length) && (rects[temp]!=null)) // Char valid and bitmap exists.
      {
        // Centres each glyph in the line. Example: line height 12 and glyph height 8 draw the
        // glyph 2 pixels lower.
        tmpy = (lineHeight - rects[temp].height)/2;
        // This clip region is large, so in practice only the internal clip, when active, limits
        // the text.
        drawGlyph(g, currentFont, temp, false, currx, curry + tmpy, 0, 0, 1000, 1000);
        currx += rects[temp].width + charGap[fontidx];
      }
      else // Unknown char: advance by the fallback char width.
      {
        currx += fallbackCharWidth;
      }
    }
  }

  /**
   * Returns the width of the given char: if 'char' is not in font, falls back to fallbackChar width.
   */
  private static int getCharWidth(final int fontidx, final char c)
  {
    int idx = charIndex(c, fontidx);

    if (idx < 0 || idx >= currentFont.glyphs.length || currentFont.glyphs[idx] == null)
    {
      idx = charIndex(fallbackChars[fontidx], fontidx);
    }
    return currentFont.glyphs[idx].width;
  }

  /**
   * Draws the given string inside the given area, scrolling it back and forth when it is too wide.
   * 
   * @param g The graphics library to draw with.
   * @param str The string to draw.
   * @param fontidx The font index.
   * @param time The current time, drives the scroll position.
   * @param speed The scroll speed.
   * @param centerVertical true if the string should be vertically centered in the area.
   * @param centerHorizontal true if the string should be horizontally centered if it doesn't scroll.
   * @param x The x value of the area where the string can be drawn in.
   * @param y The y value of the area where the string can be drawn in.
   * @param width The width of the area where the string can be drawn in.
   * @param height The height of the area where the string can be drawn in.
   */
  public final static void drawText(final Graphics g, final String str, final int fontidx,
                                    final int time, final int speed,
                                    final boolean centerVertical, final boolean centerHorizontal,
                                    final int x, final int y, final int width, final int height)
  {
    // str must not be null here, since stringWidth reads its length before drawString's null check
    // is reached.
    drawTextInRect(g, str, fontidx, stringWidth(str, fontidx), new GlyphRect(x, y, width,
        height), time, speed, centerVertical, centerHorizontal);
  }

  private static void drawTextInRect(final Graphics g, final String str, final int fontidx,
                                     final int textWidth, final GlyphRect clipRect,
                                     final int time, final int speed, final boolean centerVertical,
                                     final boolean centerHorizontal)
  {
    int py;

    if (centerVertical)
    {
      // Example: area height 20 and advance 12 put the text 4 pixels below the area top. A
      // negative h moves it above the top.
      final int h = clipRect.height - advances[fontidx];
      py = (h >> 1) + clipRect.y;
    }
    else
    {
      py = clipRect.y;
    }

    final int fallbackCharWidth = stringWidth("" + fallbackChars[fontidx], fontidx);
    int px = clipRect.x;
    int dx = clipRect.width - textWidth;

    if (dx < 0) // Text is wider than the area: scroll it.
    {
      // Widen the overflow by one fallback character on each side and start one fallback width in.
      // At both ends of the sweep the text then stops one fallback character inside the area edge.
      dx -= fallbackCharWidth << 1;
      px += fallbackCharWidth;
      // The scroll span in thousandths, with 500 added before the later division by 1000. Example:
      // area width 100, text width 130 and fallback width 6 give dx = -30 - 12 = -42, scaled =
      // -41500 and shift = -41. px then swings between x + 6 and x - 35.
      final int scaled = (dx * 1000) + 500;
      // Length of one sweep in time units; with speed 10 the example above gives 4150. speed must
      // be non-zero, and the result must not be 0, or the divisions below throw
      // ArithmeticException.
      int totalTime = -scaled / Math.abs(speed);
      
      // Odd-numbered sweeps run backwards, so the text moves left, then right again, instead of
      // jumping back to the start.
      final boolean doSub = ((time / totalTime) & 1) == 1; // Bool to subtract or add 'animOffset'.
      
      // Progress within the current sweep as a FixedMath fraction of totalTime. It is passed back
      // to FixedMath.multiply, so both calls must use the same scale.
      final int animOffset = FixedMath.divide( (time % totalTime), totalTime);
      final int shift = scaled / 1000;

      if (doSub)
      {
        px += shift - FixedMath.multiply(shift, animOffset);
      }
      else
      {
        px += FixedMath.multiply(shift, animOffset);
      }
    }
    else if (centerHorizontal)
    {
      // The text fits, so dx is the free space and half of it goes to the left.
      px += dx >> 1;
    }

    // Only the internal clip changes here; the Graphics clip is set per glyph in drawImageClipped.
    // When no internal clip was active before, restoreClip(null) switches internal clipping off
    // again.
    final GlyphRect oldClipRect = saveClip();

    restoreClip(clipRect);
    drawString(g, px, py, str, fontidx);
    restoreClip(oldClipRect);
  }

  /**
   * @param str The string to determin the length of.
   * 
   * @return The length of the given string in pixels.
   */
  public final static int stringWidth(final String str, final int fontSheet)
  {
    int w = 0;

    for (int i = 0; i < str.length(); i+=1)
    {  
      // Unknown chars count with the fallback width. Example for font index 2 with widths 5, 6 and
      // 5: 5 - 1 + 6 - 1 + 5 = 14. An empty string gives 0, and a null str throws
      // NullPointerException.
      w += getCharWidth(fontSheet, str.charAt(i)) + charGap[fontSheet];
    }
    if (w != 0)
    {
      w -= charGap[fontSheet]; // Remove last spacing.
    }

    return w;
  }

  /**
   * Draws lines starting at the given line, one below the other, while they fit in the box.
   * 
   * @param g The grapics library to draw with.
   * @param str The string array to draw.
   * @param x The x position of the box.
   * @param y The y position of the box.
   * @param width The width of the box, used for centering.
   * @param height The height of the box.
   * @param fontidx The font index.
   * @param firstLine The index of the first line to draw.
   * @param centered true if the lines should be centered horizontally in the box.
   * @param textWidth The widths for each line, or null to compute them.
   * 
   * @return The index of the first line not drawn.
   */
  public static final int drawLines(final Graphics g, final String str[], final int x, final int y, final int width, final int height, final int fontidx, final int firstLine, final boolean centered, final int []textWidth)
  {
    final int lineHeight = advances[fontidx] + lineGap[fontidx];
    int currentLine = firstLine;
    int currx = x;
    int curry = y;
    
    // Only whole lines are drawn; drawing stops at the first line whose bottom would pass y +
    // height. Passing the returned index back as firstLine continues where drawing stopped. A
    // firstLine at or past the end draws nothing and comes back unchanged. textWidth, when given,
    // must have an entry for every drawn index.
    while (currentLine < str.length && (curry + lineHeight) <= y + height) // ensure not draw text outside boundary
    {
      if (centered)
      {
        if (textWidth != null)
        {
          currx = x + ((width - textWidth[currentLine]) >> 1);
        }
        else
        {
          currx = x + ((width - stringWidth(str[currentLine], fontidx)) >> 1);
        }
      }
      drawString(g, currx, curry, str[currentLine], fontidx);
      curry += lineHeight;
      currentLine++;
    }

    return currentLine;
  }
  
  /**
   * Same as 'drawLines' with extra pixels between two lines.
   * 
   * @param gap The extra number of pixels between two lines.
   * 
   * @return The index of the first line not drawn.
   */
  public static final int drawLinesWithGap(final Graphics g, final String str[], final int x, final int y, final int width, final int height, final int fontidx, final int firstLine, final int gap, final boolean centered, final int []textWidth)
  {
    final int lineHeight = advances[fontidx] + (lineGap[fontidx] + gap);
    int currentLine = firstLine;
    int currx = x;
    int curry = y;
    
    // gap is part of every line step, so the last line also needs room for its gap below it to be
    // drawn.
    while (currentLine < str.length && (curry + lineHeight) <= y + height) // ensure not draw text outside boundary
    {
      if (centered)
      {
        if (textWidth != null)
        {
          currx = x + ((width - textWidth[currentLine]) >> 1);
        }
        else
        {
          currx = x + ((width - stringWidth(str[currentLine], fontidx)) >> 1);
        }
      }
      drawString(g, currx, curry, str[currentLine], fontidx);
      curry += lineHeight;
      currentLine++;
    }

    return currentLine;
  }

  /**
   * Draws the left and right part in one line next to each other.
   * NOTE: Left and right strings can be longer than the box width, right is not scrolled but can cover the left string.
   * 
   * @param left The left part.
   * @param right The right part, aligned to the right edge of the box.
   * @param x The x position to draw the left part.
   * @param y The y position to draw.
   * 
   * @return The index of the first line not drawn.
   */
  public static final int drawTwoColumnLines(final Graphics g, final String []left, final String []right, final int x, final int y, final int width, final int height, final int fontidx, final int firstLine)
  {
    final int lineHeight = advances[fontidx] + lineGap[fontidx];
    int currentLine = firstLine;
    int curry = y;

    // right must have at least as many entries as left, with no null in the drawn range. Only left
    // bounds the loop, and stringWidth reads each right string.
    while (currentLine < left.length && (curry + lineHeight) <= y + height) // ensure not draw text outside boundary
    {
      drawString(g, x, curry, left[currentLine], fontidx);
      // The right text ends at x + width. It is drawn after the left text, so where they overlap
      // it paints over it.
      drawString(g, x + width - stringWidth(right[currentLine], fontidx), curry, right[currentLine],
                 fontidx);
      curry += lineHeight;
      currentLine++;
    }

    return currentLine;
  }

  /**
   * Splits the given text into lines that fit the given width, breaking at spaces and newlines,
   * or after '.', '-', '\' or '/'.
   */
  public static String[] wrapText(String input, int gl_fontid, int width) 
  {
    if (input == null)
    {
      return null;  
    }
    // For empty input the loop never runs, and this one-element array holding the input is
    // returned.
    String[] lines = new String[1];
    lines[0] = input;
    Vector v = new Vector();
    
    char []strData = input.toCharArray();
    int numLines = 0;
    
    int currentPosition = 0;
    int maxTLineWidth = 0;
    
    while (currentPosition<strData.length)
    {
      int lastWhitespacePosition = -1; // last space or '\n'
      int lastBreakPosition = -1; // last '.', '-', '\' or '/'
      int lineStartPos = currentPosition;
      
      int lineWidth = 0;
      int lastLineWidth = 0;
      
      // Measures each char with a fixed 1 pixel gap instead of charGap. The char that pushes
      // lineWidth past width is still counted and consumed before the loop ends. width must be 0
      // or more; otherwise no char is consumed and the outer loop never ends.
      while (lineWidth<=width)
      {
        lastLineWidth = lineWidth;
        lineWidth += getCharWidth(gl_fontid, strData[currentPosition]) + 1; 

        if (strData[currentPosition]==' ')
        {
          lastWhitespacePosition = currentPosition;
        } 
        else if (".-\\/".indexOf(strData[currentPosition])>=0)
        {
          lastBreakPosition = currentPosition;
        }
        else if (strData[currentPosition] == '\n')
        {
          // A newline ends the line at once; it is left out and skipped below. So "a\nb" gives "a"
          // and "b", and consecutive newlines give empty lines.
          lastWhitespacePosition = currentPosition;
          break;
        }  

        if (++currentPosition>=strData.length && lineWidth<=width)
        {
          // The end of the text counts as a break after the last char, so the rest becomes the
          // final line whole when it fits.
          lastWhitespacePosition = currentPosition;
          lastLineWidth = lineWidth;
          break;  
        }        
      }      
      
      // Break before the last space, which is dropped. Failing that, break just after the last
      // '.', '-', '\' or '/', else before the char that ran past width, unless it is the line's
      // only one. Example with 5 px glyphs and width 14: "ab cd" measures 6, 12, then 18 at the
      // space, so the first line is "ab" and the next starts at 'c'.
      int substringlen = (lastWhitespacePosition >= 0) ? (lastWhitespacePosition) : 
        ((lastBreakPosition >= 0) ? (lastBreakPosition + 1) : Math.max(currentPosition - 1, lineStartPos + 1));      
      
      substringlen -= lineStartPos;
      
      v.addElement(substringlen != 0 ? new String(strData,lineStartPos,substringlen) : "");
      maxTLineWidth = Math.max(maxTLineWidth,lastLineWidth);
      currentPosition = lineStartPos + substringlen;
      ++numLines;
      
      if (lastWhitespacePosition>=0)
      {
        ++currentPosition; // Skip the space or newline.
      }  
    }
    
    if (numLines > 0)
    {
      lines = new String[numLines];

      for (int i = 0; i < numLines; i+=1)
      {
        lines[i] = (String)v.elementAt(i);
      }
    }

    return lines;
  }

  /**
   * Releases the given font sheet.
   * 
   * @param sheet The fontsheet to release.
   * @see acquireFont
   */
  public static final void releaseFont(final FontSheet sheet)
  {
    releaseFont(sheet.fileName, sheet.sheetName);
  }

  /**
   * Releases the specified font in the specified filename.
   * NOTE: Doesn't use from currentFont!
   * 
   * @param filename The file the fontsheet is part of.
   * @param fontsheetid The name of the fontsheet to release.
   * @see acquireFont
   */
  public static final void releaseFont(final String filename, final String fontsheetid)
  {
    Integer currentUseCount;
    // An unknown file or sheet is ignored.
    final Hashtable fonts = (Hashtable)fontTable.get(filename);

    if (fonts != null)
    {
      final FontSheet fs = (FontSheet)fonts.get(fontsheetid);
      if (fs != null)
      {
        // Use counts are keyed by sheet name only, so same-named sheets in different files share
        // one count.
        currentUseCount = (Integer)useCounts.get(fontsheetid);
        if (currentUseCount == null || (currentUseCount.intValue() == 1))
        {
          // After this the sheet must be acquired again before drawing with it.
          fs.image = null; // Only release pixels, leave rectangle info.
          useCounts.put(fontsheetid, new Integer(0)); // Now fonts bitmap isn't used.
        }
        else
        {
          useCounts.put(fontsheetid, new Integer(currentUseCount.intValue() - 1)); // Decrement use count.
        }
      }
    }
  }

  /**
   * Acquires the given font sheet so it can be used in drawings.
   * 
   * @param sheet The fontsheet to acquire.
   * @see releaseFont
   */
  public static final void acquireFont(final FontSheet sheet)
  {
    acquireFont(sheet.fileName, sheet.sheetName);
  }

  /**
   * Acquires the specified font so it can be used.
   * NOTE: Pass the sheet to 'setFont' to start using the fonts.
   * 
   * @param fontsheetid The name of the fontsheet to acquire.
   * @see releaseFont
   */
  public static void acquireFont(final String filename, final String fontsheetid)
  {
    // Only registered sheets are counted. Call loadFontFile or getOrLoadFont first, otherwise this
    // does nothing. Every acquire must be paired with one release.
    final FontSheet fs = getFont(filename, fontsheetid);
    if (fs != null) // Valid font sheet?
    {
      Integer currentUseCount = (Integer)useCounts.get(fontsheetid);
      if (currentUseCount == null || (currentUseCount.intValue() == 0))
      {
        currentUseCount = new Integer(0);
        // The image resource is named after the sheet id, not the font file. loadImage blocks
        // until the image loads, so a missing resource hangs here.
        fs.image = loadImage(fontsheetid);
      }

      useCounts.put(fontsheetid, new Integer(currentUseCount.intValue() + 1)); // Increment use count.
    }
  }

  /**
   * Searches for the specified font in the specified filename.
   * 
   * @param sheetName The name of the fontsheet to search.
   * 
   * @return The font sheet found or null if the sheet doesn't exist in this filename/family.
   */
  public final static FontSheet getFont(final String filename, final String sheetName)
  {
    FontSheet fs = null;

    final Hashtable fonts = (Hashtable)fontTable.get(filename);
    if (fonts != null)
    {
      fs = (FontSheet)fonts.get(sheetName);
    }

    return fs;
  }

  /**
   * Loads the specified file and get the font with the specified name.
   * 
   * @param filename The file to load.
   * @param sheetName The fontsheet with the specified name to return.
   * 
   * @return The font sheet found or null if the sheet doesnt exist in this filename/family.
   */
  public final static FontSheet getOrLoadFont(final String filename, final String sheetName)
  {
    FontSheet fs = getFont(filename, sheetName);
    if (fs == null) // Not loaded or not in this file?
    {
      // When the file is loaded but lacks the sheet, every call reads the file again; already
      // registered sheets are kept as they are. Read errors surface as IllegalArgumentException.
      loadFontFile(filename);
      fs = getFont(filename, sheetName);
    }

    return fs;
  }

  /**
   * Adds a font sheet to the global font manager. 
   * 
   * @param filename The name of the file this fontsheet is part of
   * @param fontsheetid The unique id for a font sheet in a file.
   * @param rects The array of glyph rectangles.
   */
  private static void registerFont(final String filename, final String fontsheetid, final GlyphRect[] rects)
  {
    Hashtable fonts = (Hashtable)fontTable.get(filename);

    if (fonts == null)
    {
      fonts = new Hashtable(20);
      fontTable.put(filename, fonts); // Place in table of fonts.
    }

    FontSheet fs = getFont(filename, fontsheetid);
    // A second registration under the same file and id keeps the first rects and leaves the use
    // count untouched.
    if (fs == null) // Not loaded or not in this file.
    {
      fs = new FontSheet(null, rects, filename, fontsheetid);
      useCounts.put(fontsheetid, new Integer(0)); // Not used yet, so 0.
      fonts.put(fontsheetid, fs);
    }
    // else FontSheet with this id already exists.
  }

  /**
   * Scans the specified filename for font sheets and registers them to the global font manager.
   * NOTE: Doesn't load images yet.
   * 
   * @param filename The name of the file to scan.
   */
  public final static void loadFontFile(final String filename)
  {
    DataInputStream din = null;
    int fontSheetCount = 0;
    int fontCount;

    try
    {
      // Layout read: a skipped string, then an int sheet count. Each sheet has a string id and an
      // int rect count. Each rect is five ints: glyph index, x, y, width, height.
      din = ResourceReader.openStream(filename);
      ResourceReader.readString(din); // Skip the leading string.

      fontSheetCount = ResourceReader.readInt(din);

      final Vector rects = new Vector(500);
      final Vector rectsFontId = new Vector(500);

      int maxRects = -1;
      int tempFontID;
      for (int id = 0; id != fontSheetCount; ++id)
      {  
        final String sheetid = ResourceReader.readString(din);

        fontCount = ResourceReader.readInt(din);

        final GlyphRect[] helperRects;
        for (int j = 0; j != fontCount; j+=1)
        {
          tempFontID = ResourceReader.readInt(din);
          final int tempX = ResourceReader.readInt(din);
          final int tempY = ResourceReader.readInt(din);
          final int tempW = ResourceReader.readInt(din);
          final int tempH = ResourceReader.readInt(din);

          if (tempFontID > maxRects)
          {
            maxRects = tempFontID;
          }

          rects.addElement(new GlyphRect(tempX, tempY, tempW, tempH));
          rectsFontId.addElement(new Integer(tempFontID));
        }

        // Place the rects at their glyph index.
        helperRects = new GlyphRect[maxRects + 1];
        // Reset so the next sheet's array is sized from its own indices only.
        maxRects = -1;

        for (int j = 0; j < rects.size(); j+=1)
        {
          final GlyphRect r = (GlyphRect)rects.elementAt(j);
          // Indices not listed stay null, which drawString skips. A repeated index keeps the later
          // rect, and a sheet with no rects gets an empty array.
          helperRects[((Integer)rectsFontId.elementAt(j)).intValue()] = r;
        }

        // clear for next sheet
        rects.removeAllElements();
        rects.ensureCapacity(500);

        rectsFontId.removeAllElements();
        rectsFontId.ensureCapacity(500);

        registerFont(filename, sheetid, helperRects);
      }
    }
    catch (IOException e)
    {
      // The cause is dropped. Sheets read before the error stay registered.
      throw new IllegalArgumentException();
    }
    finally
    {
      if (din != null)
      {
        try
        {
          din.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Draws the glyph with the specified index with clipping.
   * 
   * @param g The graphics library.
   * @param fontSheet The font sheet holding the glyph.
   * @param fontidx The glyph index.
   * @param mirrored true to draw the glyph mirrored.
   * @param dx The top x value to draw the glyph at.
   * @param dy The top y value to draw the glyph at.
   * @param clipx The clip x position of the region to draw into.
   * @param clipy The clip y position of the region to draw into.
   * @param clipw The clip width of the region to draw into.
   * @param cliph The clip height of the region to draw into.
   */
  public final static void drawGlyph(final Graphics g, final FontSheet fontSheet,
                                        final int fontidx, final boolean mirrored, final int dx, final int dy,
                                        final int clipx, final int clipy, final int clipw, final int cliph)
  {
    drawImageClipped(g, fontSheet.image, mirrored, dx, dy, fontSheet.glyphs[fontidx], clipx,
                     clipy, clipw, cliph);
  }

  public final static void drawGlyphSimple(final Graphics g, final FontSheet fontSheet,
      final int fontidx, final boolean mirrored, final int dx, final int dy)
  {
    final GlyphRect r = fontSheet.glyphs[fontidx];
    drawImageClipped(g, fontSheet.image, mirrored, dx, dy, r, 0, 0, 128, 160);
  }
  
  /**
   * Draws a rectangular section of an image with the provided clipping region.
   * 
   * @param g The graphics library.
   * @param img The image to draw.
   * @param mirrored true to draw the section mirrored.
   * @param dx The top x value to draw the section at.
   * @param dy The top y value to draw the section at.
   * @param part The part of the image to draw.
   * @param clipx The clip x position of the region to draw into.
   * @param clipy The clip y position of the region to draw into.
   * @param clipw The clip width of the region to draw into.
   * @param cliph The clip height of the region to draw into.
   */
  private final static void drawImageClipped(final Graphics g, final Image img, final boolean mirrored,
                                             int dx, int dy, final GlyphRect part, int clipx, int clipy,
                                             int clipw, int cliph)
  {
    // Trims the glyph to the passed region, then to the internal clip, sets the Graphics clip to
    // what is left and draws. Nothing is drawn when nothing is visible. Afterwards the Graphics
    // clip is left at the passed region, not at its value before the call.
    int w = part.width;
    int h = part.height;
    int y2 = dy;
    int x2 = dx;

    if (dx < clipx)
    {
      if (part.width + dx <= clipx)
      {
        return;
      }
      w = (part.width + dx) - clipx;
      dx = clipx;
    }

    if (dy < clipy)
    {
      if (part.height + dy <= clipy)
      {
        return;
      }
      h = (part.height + dy) - clipy;
      dy = clipy;
    }

    if (h + dy >= cliph + clipy)
    {
      h = (cliph + clipy) - dy;
    }

    if (w + dx >= clipw + clipx)
    {
      w = (clipw + clipx) - dx;
    }

    if (dx >= clipx + clipw)
    {
      return;
    }

    if (dy >= clipy + cliph)
    {
      return;
    }

    if (dx < clipx)
    {
      w = (w - clipx) - dx;
      dx = clipx;
    }

    if (dx + w > clipx + clipw)
    {
      w = clipx - clipw;
    }

    if (w <= 0)
    {
      return;
    }

    if (dy < clipy)
    {
      h = (h - clipy) + dy;
      dy = clipy;
    }

    if (dy + h > clipy + cliph)
    {
      h = clipy - cliph;
    }

    if (h <= 0)
    {
      return;
    }

    // The internal clip from setClip and restoreClip, applied on top of the region passed in.
    if (clipActive)
    {
      // Intersect with the active clip rectangle.
      if (dx < clipX)
      {
        w = w - clipX + dx;
        dx = clipX;
      }
      if (dy < clipY)
      {
        h = h - clipY + dy;
        dy = clipY;
      }
      if (dx + w > clipX + clipW)
      {
        w = w - (dx + w - (clipX + clipW));
      }
      if (dy + h > clipY + clipH)
      {
        h = h - (dy + h - (clipY + clipH));
      }
    }

    if (w <= 0 || h <= 0)
    {
      return;
    }
    else if (mirrored)
    {
      g.setClip(dx, dy, w, h);
      // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP | LEFT. The whole glyph is drawn
      // at the unclipped position, and the Graphics clip cuts it.
      g.drawRegion(img, part.x, part.y, part.width, part.height, 2, x2, y2, 20);
    }
    else
    {
      g.setClip(dx, dy, w, h);

      // Draws the whole sheet shifted so the glyph's top left lands at (x2, y2); the clip set
      // above keeps only the glyph visible. Example: a glyph at sheet position (40, 10) drawn at
      // (5, 7) places the sheet at (-35, -3).
      g.drawImage(img, x2 - part.x, y2 - part.y, 20);
    }
    g.setClip(clipx, clipy, clipw, cliph);
  }

  /**
   * Helpermethod to save for example the clip rectangle.
   * 
   * @return The previous clip rectangle or null, if clipping is turned off.
   * @see restoreClip
   */
  private static GlyphRect saveClip()
  {
    if (clipActive)
    {
      return new GlyphRect(clipX, clipY, clipW, clipH);
    }
    else
    {
      return null;
    }
  }

  /**
   * Helpermethod to restore the previous clip rectangle. Affects only internals, not the graphics.
   * 
   * @param old The previous clip rectangle, can be null.
   * @return The current clipping rectangle.
   * @see saveClip
   */
  private static GlyphRect restoreClip(final GlyphRect old)
  {
    if (old == null)
    {
      // Null means clipping was off before, so after setting a dummy rectangle it is turned off
      // again.
      final GlyphRect r = setClip(0, 0, 0, 0);
      clearClip();
      return r;
    }
    else
    {
      return setClip(old.x, old.y, old.width, old.height);
    }
  }

  /**
   * Helpermethod to set the clip rectangle.
   * 
   * @return The previous clip rectangle or null, if clipping is turned off.
   */
  private static GlyphRect setClip(int x, int y, int w, int h)
  {
    GlyphRect old;
    if (clipActive)
    {
      old = new GlyphRect(clipX, clipY, clipW, clipH);
    }
    else
    {
      old = null;
    }

    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
    clipActive = true;

    return old;
  }

  /**
   * Helpermethod to clear the clip rectangle.
   */
  private static void clearClip()
  {
    clipActive = false;
  }
  
  /**
   * Creates a mutable image of the given size, retrying until a valid image is created.
   * 
   * @return The created image.
   */
  public static final Image createImageRetry(int width, int height)
  {
    // Loops until an image with non-zero size exists, running the garbage collector and sleeping
    // 100 ms between tries; it never returns null. Exceptions from Image.createImage are not
    // caught, so a size of 0 or less throws IllegalArgumentException.
    Image temp = null;
    
    while(temp == null)
    {
      if (temp == null)
      {
        temp = Image.createImage(width, height);
      }
      if (temp != null && temp.getWidth() != 0 && temp.getHeight() != 0)
      {
        continue;
      }
      temp = null;
      
      System.gc();
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e)
      {
      }
    }
    
    return temp;
  }

  /**
   * Loads an image from the resources, retrying until it succeeds.
   * A failed PNG is retried as JPG and a failed JPG as PNG.
   * 
   * @param imgName The name of the image to load.
   * 
   * @return The loaded image.
   */
  public static final Image loadImage(String imgName)
  {
    // prepend '/' so always has abs pos
    if (imgName.charAt(0) != '/')
    {
      // An empty name throws at charAt(0).
      imgName = '/' + imgName;  
    }
    
    Image temp = null;
    
    // Split off the extension.
    StringBuffer ext = new StringBuffer();
    // Scans back to the last '.'; the extension keeps the dot and is lower-cased. Example:
    // "font.PNG" becomes "/font" and ".png". The name must contain a '.'.
    for (int i = imgName.length() - 1; i >= 0; --i)
    {
      char ch = imgName.charAt(i);
      ext.append(ch);

      if (ch == '.')
      {
        imgName = imgName.substring(0, i);
        break;
      }
    }
    String extension = ext.reverse().toString();
    extension = extension.toLowerCase();
    
    // Retries every 200 ms without limit, so a resource missing under both extensions blocks the
    // calling thread forever.
    while(temp == null)
    {
      if (temp == null)
      {
        try
        {
          temp = Image.createImage(imgName+extension);
        }
        catch (Exception e)
        { 
          temp = null;
          try
          {
            // retry with alt-ext
            if (extension.equals(".png"))
            {
              // Only .png and .jpg have an alternate; other extensions are retried unchanged.
              temp = Image.createImage(imgName+".jpg");
            }  
            if ((temp==null || temp.getWidth()==0 || temp.getHeight()==0) && extension.equals(".jpg"))
            {
              temp = Image.createImage(imgName+".png");
            }
          }
          catch (Exception e2)
          {
          }  
        }
      }
      if (temp != null && temp.getWidth() != 0 && temp.getHeight() != 0)
      {
        continue;
      }
      temp = null;
      
      try
      {
        Thread.sleep(200);
      }
      catch (Exception e)
      {
      }
    }
    
    return temp;
  }
}

/*
 * Shows dialog text in a framed panel that slides open over three paints, wraps text to the inner
 * width and pages through it one line at a time. setText wraps the text and works out lines per
 * page, and setOpened restarts the slide. advance either scrolls one line or closes the panel once
 * the last page shows. paint steps the slide, draws the frame through the shared DialogPanel
 * painter, then draws the visible lines. While the panel is visible, an optional host Animation
 * supplies a background sprite, and setAnchor overrides the paint position until the panel closes.
 */
package unnamed;

import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.Share;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *
 *  Dialog text panel.  Wraps text to the panel width, slides the frame open
 *  and pages through the wrapped lines.
 *
 */

public final class TextPanel {


  private int mode;

  
  /**
   * scrollX and scrollY are the frame's current opened size, remainX and remainY the distance left
   * to slide, and the slideSteps fields the paints left on each axis.
   */
  private int           scrollX;
  private int           scrollY;

  private int           remainX;     //  For use in scaling the panel border
  private int           slideStepsX;
  
  private int           remainY;
  private int           slideStepsY;


  private int           width;
  private int           height;

  private boolean       opened;
  private boolean       visible;

  private String[]      lines;
  private String        text;
  private Font          font;
  
  private int           paddingX;
  private int           paddingY;

  private int           textWidth;
  private int           textHeight;

  private int           lineSpacing;
  private int           linesPerPage;

  private int           firstLine;
  private int           lineHeight;
  private int           lineOffset;

  private int           anchorX;
  private int           anchorY;
  private int           anchorAlign;
  private boolean       anchored;

  private int           highlightColor;

  private boolean       rightAligned;

  private Animation     host;

  private DialogPanel painter;


  public TextPanel(int mode, int width, int height, Font f, int lineSpacing) {

    anchored = false;

    this.mode = mode;

    font = f;


    this.lineSpacing = lineSpacing;
    
    painter = Share.getShareSprites();
    

    this.width = width;
    this.height = height;

    paddingX = 10;
    paddingY = 10;

    // The text area leaves 10 pixels of padding on each side, so width 200 gives textWidth 180.
    textWidth = width - (paddingX << 1);
    textHeight = height - (paddingY << 1);

    lineHeight = f.getHeight() + lineSpacing;

  }
  
  
  public final void setHost(Animation anim) {
    host = anim;
  }
  
  
  public final void setText(String text) {

    this.text = text;

    // Null text clears the lines and sets linesPerPage to -1, so setOpened cannot reopen the panel
    // until new text arrives.
    if (text == null) {
      lines = null;
      linesPerPage = -1;
      setOpened(false);
    }
    else {

      if (opened) {
        scrollX     = 0;
        scrollY     = 0;
        remainX     = width;
        remainY     = height;
        slideStepsX = 3;
        slideStepsY = 3;
        firstLine   = 0;
        lineOffset  = 0;
      }

      // Literal backslash-n sequences in the text become real line breaks before wrapping.
      lines = StringUtil.wrapText(StringUtil.replaceAll(text, "\\n", "\n"), textWidth, font);
      // The last line needs no trailing spacing, so lineSpacing is added back. For example,
      // textHeight 80, font height 14 and spacing 2 give lineHeight 16 and 5 lines per page. At
      // least one line is always shown.
      linesPerPage = Math.max((textHeight + lineSpacing) / lineHeight, 1);

    }

  }
  
  
  public final void setRightAligned(boolean b) {
    rightAligned = b;
  }


  public final void setOpened(boolean opened) {

    if (opened && !this.opened) {
      scrollX     = 0;
      scrollY     = 0;
      remainX     = width;
      remainY     = height;
      slideStepsX = 3;
      slideStepsY = 3;
      firstLine   = 0;
      lineOffset  = 0;
    }

    // Opening needs linesPerPage above 0, which only setText with non-null text provides.
    this.opened = opened && (linesPerPage > 0);

  }
  
  
  public final void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  
  public final boolean isShowing() {
    return this.opened || visible;
  }


  public final void resize(int width, int height) {

    this.width = width;
    this.height = height;

    textWidth = width - (paddingX << 1);
    textHeight = height - (paddingY << 1);

    if (opened) {

      //  Force the text wrapper to re-wrap the new line widths

      setText(text);
      // Closing and then reopening restarts the slide, so the frame grows to the new size.
      setOpened(false);
      setOpened(true);

    }

  }
  
  
  public final void setAnchor(int screenAnchorX, int screenAnchorY, int color, int alignment) {

    anchorX = screenAnchorX;
    anchorY = screenAnchorY;

    highlightColor = color;

    anchorAlign = alignment;
    anchored = true;

  }


  public final void advance() {

    // Scrolls only while more lines remain past the current page; otherwise the panel closes,
    // hides and drops its anchor.
    if ((lines != null) && (firstLine + linesPerPage < lines.length)) {

      // Input during the slide-in is ignored. Once the panel is fully open, firstLine moves on by
      // one and lineOffset starts the smooth scroll that paint plays out.
      if ((scrollX == width) && (scrollY == height)) {
        lineOffset = lineHeight;
        firstLine++;
      }
      
    }

    else {

      setOpened(false);
      visible = false;
      lineOffset = 0;

      anchored = false;

    }

  }


  public final void paint(Graphics gfx, int x, int y, int anchor, Image[] frameImages) {



    int paintX, paintY;

    if (anchored) {

      x = anchorX;
      y = anchorY;

      anchor = anchorAlign;

    }

    // The anchor bits choose which point of the panel x and y refer to; HCENTER at x 120 with
    // width 200 gives paintX 20.
    paintX = x - ((anchor & Graphics.RIGHT) != 0x00 ? width : ((anchor & Graphics.HCENTER) != 0x00 ? width >> 1 : 0));
    paintY = y - ((anchor & Graphics.BOTTOM) != 0x00 ? height : ((anchor & Graphics.VCENTER) != 0x00 ? height >> 1 : 0));


    if (visible && host != null) {
      
      if (frameImages != null) {
  
        SpriteSet bg = host.getFrame().getFrame();
        
        int spriteX = paintX;
        int spriteY = paintY;
        
        if (rightAligned) {
          // Right alignment moves the background so its right edge meets the panel's right edge.
          spriteX += width - bg.spriteWidth;
        }
        
        bg.draw(gfx, frameImages, spriteX, spriteY, spriteX + bg.originX, spriteY + bg.originY, bg.spriteWidth, bg.spriteHeight, null, null);
        
      }
    }
    
    if (opened) {

      // Each of the first two paints slides 60 percent of the remaining distance and the third
      // adds the rest. For width 200, scrollX goes 120, 168, then exactly 200, which advance and
      // the arrow test need.
      if (slideStepsX > 0) {

        if (slideStepsX > 1) {

          int step = (remainX * 6) / 10;

          remainX -= step;

          scrollX += step;

        }

        else
          scrollX += remainX;

        slideStepsX--;

      }

      if (slideStepsY > 0) {

        if (slideStepsY > 1) {

          int step = (remainY * 6) / 10;

          remainY -= step;

          scrollY += step;

        }

        else
          scrollY += remainY;

        slideStepsY--;

      }
      
      
      
      int backgroundW = scrollX;
      
      int frameX = paintX;
      if (rightAligned) {
        frameX += (width - backgroundW);
      }
      
      painter.paintDialogFrame(gfx, frameX, paintY, backgroundW, scrollY, mode, 0);


      if ((lines != null) && (lines.length > 0)) {

        int color = 0xf9cc41;
        if (anchored)
          color = highlightColor;

        gfx.setColor(color);

        // The clip shrinks by the part of the frame not yet slid open, so text appears as the
        // frame grows.
        gfx.setClip(frameX + paddingX, paintY + paddingY, textWidth - (width - scrollX), textHeight - (height - scrollY));
        
        // While scrolling, one extra line above firstLine is drawn and the block moves up from
        // lineHeight toward 0. lineOffset drops by Share.dialogScrollSpeed on each paint.
        if (lineOffset > 0) {
          DialogPanel.drawLines(gfx, 0x301403, lines, firstLine - 1, linesPerPage + 1, paintX + paddingX, paintY + paddingY + lineOffset - lineHeight, lineHeight, font);
          lineOffset = Math.max(lineOffset - Share.dialogScrollSpeed, 0);
        }
        else
          DialogPanel.drawLines(gfx, 0x301403, lines, firstLine, linesPerPage, paintX + paddingX, paintY + paddingY + lineOffset, lineHeight, font);

      }
        
      
      // The arrow appears only when the panel is fully open and more lines remain below the page.
      if ((scrollX == width) && (scrollY == height) && ((firstLine + linesPerPage) < lines.length)) {
        painter.paintArrow(gfx, paintX + width - 10, paintY + height - 5);
      }

    }

  }


}

/*
 * Draws the shared overlay visuals: transition masks over the whole canvas or a window, a
 * typewriter-style text page, tiled dialog boxes, a loading bar, arrows, a skip button,
 * sprite-digit counters and dialogue lines with colour-marked spans. The constructor fetches its
 * sprites and animations from a Stage once. A start method then picks a transition or text page,
 * updateTransition must run each frame to advance the active animation, and the paint methods read
 * that state. Span colour state for dialogue lives in two static flags shared by drawLines and
 * drawAlternatingText, so it carries across lines and calls until a first or last line resets it.
 */
package cyrotor.game.system;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationListener;
import unnamed.Display;
import unnamed.Inventory;
import unnamed.PausableTimer;
import unnamed.SpriteSet;
import unnamed.Stage;
import unnamed.StringUtil;

public final class DialogPanel {
  /**
   * Centre point used by drawText; set through setTextPosition.
   */
  private int textX;
  
  private int textY;
  
  private Image[] images;
  
  private SpriteSet skipSprite;
  
  private SpriteSet[] progressSprites;
  
  /**
   * Indexed [style][piece]. paintDialogFrame draws piece 0 at the top-left corner, 1 at top-right,
   * 2 at bottom-left and 3 at bottom-right, and tiles 4 along the top, 5 along the bottom, 6 down
   * the left and 7 down the right. Only style row 0 is filled and read.
   */
  private SpriteSet[][] dialogFrames;
  
  private Animation arrowAnim;
  
  private Animation arrowUpAnim;
  
  private Animation arrowDownAnim;
  
  /**
   * Indexed by transition type. paintMask and isTransitionDone read entry transitionType,
   * startFadeOut uses 0, startFadeIn 2 and paintTransition 3, so any type passed in must be 0 to
   * 3.
   */
  private Animation[] transitionAnims;
  
  private int transitionType;
  
  /**
   * When maskActive or fadeIn is set, paintMask blacks out everything outside the mask rectangle
   * and animates only inside it. Only startTransition clears both flags.
   */
  private boolean maskActive;
  
  private int maskX;
  
  private int maskY;
  
  private int maskW;
  
  private int maskH;
  
  private boolean fadeIn;
  
  public boolean textShowing;
  
  private int textLeft;
  
  private int textTop;
  
  private String[] lines;
  
  /**
   * Estimated glyphs per line, used as the reveal threshold for every line rather than each
   * wrapped line's true length.
   */
  private int lineLength;
  
  private int charStep;
  
  private int lineSpacing;
  
  /**
   * Glyphs revealed on the line at index visibleLines; lines before it are drawn in full.
   */
  private int visibleChars;
  
  private int visibleLines = 0;
  
  private PausableTimer textTimer;
  
  /**
   * altColor means a marked span is still open and continues on the next line. colorLocked means
   * the current text's span flip has already been applied once.
   */
  private static boolean altColor = false;
  
  private static boolean colorLocked = false;
  
  /**
   * Static pieces keep only their current frame's SpriteSet, taken once here. The arrow and
   * transition animations are kept whole so they can advance, and the plain arrow starts playing
   * at once.
   */
  public DialogPanel(Image[] images, Stage stage) {
    this.images = images;
    this.skipSprite = stage.findAnimation("跳过").getFrame().getFrame();
    this.arrowAnim = stage.findAnimation("箭头");
    this.arrowUpAnim = stage.findAnimation("箭头上");
    this.arrowDownAnim = stage.findAnimation("箭头下");
    this.progressSprites = new SpriteSet[2];
    this.progressSprites[0] = stage.findAnimation("进度条暗").getFrame().getFrame();
    this.progressSprites[1] = stage.findAnimation("进度条亮").getFrame().getFrame();
    this.dialogFrames = new SpriteSet[2][8];
    this.dialogFrames[0][0] = stage.findAnimation("对话框左上").getFrame().getFrame();
    this.dialogFrames[0][1] = stage.findAnimation("对话框右上").getFrame().getFrame();
    this.dialogFrames[0][2] = stage.findAnimation("对话框左下").getFrame().getFrame();
    this.dialogFrames[0][3] = stage.findAnimation("对话框右下").getFrame().getFrame();
    this.dialogFrames[0][4] = stage.findAnimation("对话框上").getFrame().getFrame();
    this.dialogFrames[0][5] = stage.findAnimation("对话框下").getFrame().getFrame();
    this.dialogFrames[0][6] = stage.findAnimation("对话框左").getFrame().getFrame();
    this.dialogFrames[0][7] = stage.findAnimation("对话框右").getFrame().getFrame();
    this.transitionAnims = new Animation[4];
    this.transitionAnims[0] = stage.findAnimation("淡出1");
    this.transitionAnims[1] = stage.findAnimation("淡出2");
    this.transitionAnims[2] = stage.findAnimation("淡入");
    this.transitionAnims[3] = stage.findAnimation("半黑");
    this.arrowAnim.play();
  }
  
  /**
   * Plays the given type once from frame 0 over the whole canvas; clearing both mask flags makes
   * paintMask tile it full screen. The listener stays attached until releaseTransitions.
   */
  public final void startTransition(int type, AnimationListener listener) {
    Inventory.debugLog(2, "====type=" + type);
    this.transitionType = type;
    this.fadeIn = false;
    this.maskActive = false;
    this.transitionAnims[type].setListener(listener);
    this.transitionAnims[type].setRepeatCount(1);
    this.transitionAnims[type].setFrameIndex(0);
    this.transitionAnims[type].play();
  }
  
  /**
   * Windowed fade-out: animation 0 plays inside the given rectangle while paintMask blacks out the
   * rest. fadeIn is left as it was.
   */
  public final void startFadeOut(int x, int y, int w, int h) {
    Inventory.debugLog(19, "淡出");
    this.transitionType = 0;
    this.maskActive = true;
    this.maskX = x;
    this.maskY = y;
    this.maskW = w;
    this.maskH = h;
    this.transitionAnims[0].setRepeatCount(1);
    this.transitionAnims[0].setFrameIndex(0);
    this.transitionAnims[0].play();
  }
  
  /**
   * Windowed fade-in with animation 2. It sets fadeIn rather than maskActive, and paintMask treats
   * either flag alike, so the rectangle keeps masking until startTransition runs.
   */
  public final void startFadeIn(int x, int y, int w, int h) {
    Inventory.debugLog(19, "淡入");
    this.transitionType = 2;
    this.fadeIn = true;
    this.maskX = x;
    this.maskY = y;
    this.maskW = w;
    this.maskH = h;
    this.transitionAnims[2].setRepeatCount(1);
    this.transitionAnims[2].setFrameIndex(0);
    this.transitionAnims[2].play();
  }
  
  /**
   * Prepares a timed reveal of text wrapped to width in the shared default font. The timer is
   * started and paused at once, the same pair paintText uses to rearm it after each step; each
   * expiry reveals charStep more glyphs.
   */
  public final void startText(int x, int y, int charStep, int lineSpacing, int width, String text, long duration) {
    this.textLeft = x;
    this.textTop = y;
    this.charStep = charStep;
    this.lineSpacing = lineSpacing;
    this.lines = StringUtil.wrapText(text, width, Share.defaultFont);
    // Approximates glyphs per line at the fixed pitch of glyph width plus one used in paintText:
    // width 176 with a 12-pixel glyph gives 176 / 13 + 1 = 14.
    this.lineLength = width / (Share.defaultFont.stringWidth("字") + 1) + 1;
    this.textTimer = new PausableTimer(duration);
    this.textTimer.start();
    this.textTimer.pause();
    this.textShowing = true;
  }
  
  /**
   * With textShowing false and lines null, paintText returns at once until startText runs again.
   */
  public final void stopText() {
    this.textShowing = false;
    this.textLeft = 0;
    this.textTop = 0;
    this.charStep = 0;
    this.lineSpacing = 0;
    this.lines = null;
    this.lineLength = 0;
    this.textTimer = null;
    this.visibleChars = 0;
    this.visibleLines = 0;
  }
  
  /**
   * Counterpart to the listener set in startTransition; call it when transition callbacks are no
   * longer wanted.
   */
  public final void releaseTransitions() {
    for (int i = 0; i < this.transitionAnims.length; i++)
      this.transitionAnims[i].setListener(null); 
  }
  
  public final int getTransitionType() {
    return this.transitionType;
  }
  
  /**
   * Checks the animation of whichever transition type the last start method chose.
   */
  public final boolean isTransitionDone() {
    return this.transitionAnims[this.transitionType].isFinished();
  }
  
  public final void setTextPosition(int x, int y) {
    this.textX = x;
    this.textY = y;
  }
  
  /**
   * Must run once per frame. It moves the idle arrow and the current transition forward, and
   * without it isTransitionDone cannot change.
   */
  public final void updateTransition() {
    this.arrowAnim.advance();
    this.transitionAnims[this.transitionType].advance();
  }
  
  /**
   * With a mask flag set, the four fills cover the bands above, left of, right of and below the
   * rectangle, and the transition is tiled only inside it. For example, a rectangle
   * (40,30,160,100) on a 240x320 canvas blacks rows 0-29, columns 0-39 and 200-239 of rows 30-129,
   * and rows 130-319. Otherwise the transition covers the whole canvas.
   */
  public final void paintMask(Graphics g, int screenWidth, int screenHeight, int canvasWidth, int canvasHeight) {
    if (this.maskActive || this.fadeIn) {
      Inventory.debugLog(15, "maskOut");
      g.setColor(0);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.fillRect(0, 0, canvasWidth, this.maskY);
      g.fillRect(0, this.maskY, this.maskX, this.maskH);
      g.fillRect(this.maskX + this.maskW, this.maskY, canvasWidth - this.maskX - this.maskW, this.maskH);
      g.fillRect(0, this.maskY + this.maskH, canvasWidth, canvasHeight - this.maskY - this.maskH);
      paintTiled(g, this.transitionType, this.maskX, this.maskY, this.maskW, this.maskH);
    } else {
      Inventory.debugLog(15, "mask");
      paintTiled(g, this.transitionType, 0, 0, canvasWidth, canvasHeight);
    } 
  }
  
  /**
   * Clears the display to black and advances the reveal if the timer has run out. Revealed glyphs
   * are then drawn in white and unrevealed ones in black, so they stay invisible on the
   * background.
   */
  public final void paintText(Graphics g) {
    if (!this.textShowing || this.lines == null)
      return; 
    Display display = Display.getInstance();
    g.setClip(0, 0, display.width, display.height);
    g.setColor(0);
    g.fillRect(0, 0, display.width, display.height);
    Font font = Share.defaultFont;
    g.setFont(font);
    int charWidth = font.stringWidth("字");
    int fontHeight = font.getHeight();
    Inventory.debugLog(16, "showLine=" + this.visibleLines + " showSize=" + this.visibleChars + "  " + this.lineLength + "    " + this.textTimer.getRemaining());
    // Each expiry rearms the timer and reveals charStep more glyphs; at lineLength the count
    // restarts on the next line. With charStep 2 and lineLength 14 a line takes 7 expiries.
    // visibleLines is capped at lines.length.
    if (this.textTimer.getRemaining() == 0L) {
      this.textTimer.start();
      this.textTimer.pause();
      this.visibleChars += this.charStep;
      if (this.visibleChars >= this.lineLength) {
        this.visibleChars = 0;
        this.visibleLines = (this.visibleLines >= this.lines.length) ? this.lines.length : (this.visibleLines + 1);
      } 
    } 
    for (int i = 0; i < this.lines.length; i++) {
      char[] lineChars = this.lines[i].toCharArray();
      g.setColor(16777215);
      // Anchor 72 is BASELINE | RIGHT, so the label's baseline-right corner sits just inside the
      // bottom-right of the display.
      g.drawString("跳过", display.width - 5, display.height - 8, 72);
      // Lines past the one being revealed are not drawn at all; returning ends the whole paint.
      if (i > this.visibleLines)
        return; 
      for (int j = 0; j < lineChars.length; j++) {
        // Fixed pitch of glyph width plus one pixel per column, whatever each glyph's real width.
        int charX = j * (charWidth + 1);
        int charY = i * (fontHeight + this.lineSpacing);
        if (i < this.visibleLines) {
          g.setColor(16777215);
        } else if (j < this.visibleChars) {
          g.setColor(16777215);
        } else {
          g.setColor(0);
        } 
        g.drawChar(lineChars[j], this.textLeft + charX, this.textTop + charY, 0);
      } 
    } 
  }
  
  /**
   * Uses animation 3 directly and neither reads nor changes transitionType.
   */
  public final void paintTransition(Graphics g, int x, int y, int width, int height) {
    paintTiled(g, 3, x, y, width, height);
  }
  
  /**
   * Repeats the transition's current frame in a grid covering the rectangle, passing the rectangle
   * with every draw. A zero-sized frame returns early, which also avoids dividing by zero.
   */
  private void paintTiled(Graphics g, int transType, int x, int y, int width, int height) {
    SpriteSet maskSprite = this.transitionAnims[transType].getFrame().getFrame();
    if (maskSprite.spriteWidth == 0 || maskSprite.spriteHeight == 0)
      return; 
    // Ceiling division: width 100 with 32-pixel tiles gives 3 full tiles plus 1 for the remainder,
    // 4 in all.
    int tileCountX = width / maskSprite.spriteWidth + ((width % maskSprite.spriteWidth == 0) ? 0 : 1);
    int tileCountY = height / maskSprite.spriteHeight + ((height % maskSprite.spriteHeight == 0) ? 0 : 1);
    for (int row = 0; row < tileCountY; row++) {
      for (int col = 0; col < tileCountX; col++) {
        maskSprite.draw(g, this.images, x + col * maskSprite.spriteWidth, y + row * maskSprite.spriteHeight, x, y, width, height, null, null);
      } 
    } 
  }
  
  /**
   * Fills the frame with bgColor, tiles the edge pieces along each side, then draws the corners
   * last so they overlay the ends of the edge tiles. The clip is still set to the frame on return.
   */
  public final void paintDialogFrame(Graphics g, int frameX, int frameY, int frameWidth, int frameHeight, int bgColor, int depth) {
    int frameIndex = 0;
    g.setColor(bgColor);
    g.setClip(frameX, frameY, frameWidth, frameHeight);
    g.fillRect(frameX, frameY, frameWidth, frameHeight);
    int drawCount = 0;
    int right = frameX + frameWidth;
    int bottom = frameY + frameHeight;
    SpriteSet edge = this.dialogFrames[frameIndex][4];
    // Same ceiling count as paintTiled, but with no zero check, so edge sprites must have non-zero
    // width and height.
    drawCount = frameWidth / edge.spriteWidth + ((frameWidth % edge.spriteWidth == 0) ? 0 : 1);
    int i;
    for (i = 0; i < drawCount; i++)
      edge.draw(g, this.images, frameX + i * edge.spriteWidth, frameY, frameX, frameY, frameWidth, frameHeight, null, null); 
    edge = this.dialogFrames[frameIndex][5];
    drawCount = frameWidth / edge.spriteWidth + ((frameWidth % edge.spriteWidth == 0) ? 0 : 1);
    for (i = 0; i < drawCount; i++)
      edge.draw(g, this.images, frameX + i * edge.spriteWidth, bottom, frameX, frameY, frameWidth, frameHeight, null, null); 
    edge = this.dialogFrames[frameIndex][6];
    drawCount = frameHeight / edge.spriteHeight + ((frameHeight % edge.spriteHeight == 0) ? 0 : 1);
    for (i = 0; i < drawCount; i++)
      edge.draw(g, this.images, frameX - 1, frameY + i * edge.spriteHeight, frameX, frameY, frameWidth, frameHeight, null, null); 
    edge = this.dialogFrames[frameIndex][7];
    drawCount = frameHeight / edge.spriteHeight + ((frameHeight % edge.spriteHeight == 0) ? 0 : 1);
    for (i = 0; i < drawCount; i++)
      edge.draw(g, this.images, right, frameY + i * edge.spriteHeight, frameX, frameY, frameWidth, frameHeight, null, null); 
    this.dialogFrames[frameIndex][0].draw(g, this.images, frameX, frameY, frameX, frameY, frameWidth, frameHeight, null, null);
    this.dialogFrames[frameIndex][1].draw(g, this.images, right, frameY, frameX, frameY, frameWidth, frameHeight, null, null);
    this.dialogFrames[frameIndex][2].draw(g, this.images, frameX, bottom, frameX, frameY, frameWidth, frameHeight, null, null);
    this.dialogFrames[frameIndex][3].draw(g, this.images, right, bottom, frameX, frameY, frameWidth, frameHeight, null, null);
  }
  
  /**
   * Clears the area, then draws the dark bar bounded from barWidth onward and the lit bar bounded
   * to 0..barWidth. Both sit at (width / 2, height - 5), so the lit part grows from the left as
   * loading proceeds.
   */
  public final void paintProgressBar(Graphics g, int loaded, int total, int width, int height) {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    // total must be non-zero. width * loaded is computed before dividing so the fraction is not
    // lost early: width 240 with 3 of 4 loaded gives 180.
    int barWidth = width * loaded / total;
    this.progressSprites[0].draw(g, this.images, width / 2, height - 5, barWidth, 0, width, height, null, null);
    this.progressSprites[1].draw(g, this.images, width / 2, height - 5, 0, 0, barWidth, height, null, null);
  }
  
  public final void paintSkipButton(Graphics g, int x, int y) {
    this.skipSprite.draw(g, this.images, x, y, x + this.skipSprite.originX, y + this.skipSprite.originY, this.skipSprite.spriteWidth, this.skipSprite.spriteHeight, null, null);
  }
  
  /**
   * Unlike the up and down arrows, this one paints through its Animation so the frame advanced by
   * updateTransition is shown.
   */
  public final void paintArrow(Graphics g, int x, int y) {
    SpriteSet arrow = this.arrowAnim.getFrame().getFrame();
    this.arrowAnim.paint(g, this.images, x, y, x + arrow.originX, y + arrow.originY, arrow.spriteWidth, arrow.spriteHeight, null);
  }
  
  public final void paintArrowUp(Graphics g, int x, int y) {
    SpriteSet arrowUp = this.arrowUpAnim.getFrame().getFrame();
    arrowUp.draw(g, this.images, x, y, x + arrowUp.originX, y + arrowUp.originY, arrowUp.spriteWidth, arrowUp.spriteHeight, null, null);
  }
  
  public final void paintArrowDown(Graphics g, int x, int y) {
    SpriteSet arrowDown = this.arrowDownAnim.getFrame().getFrame();
    arrowDown.draw(g, this.images, x, y, x + arrowDown.originX, y + arrowDown.originY, arrowDown.spriteWidth, arrowDown.spriteHeight, null, null);
  }
  
  /**
   * Centres a framed caption on the point set by setTextPosition.
   */
  public final void drawText(Graphics g, String text) {
    drawCenteredText(g, text, this.textX, this.textY, Share.defaultFont, 3);
  }
  
  /**
   * The box is the text plus the shared horizontal and vertical padding on both sides, centred on
   * (centerX, centerY): text 60 wide with padding 4 gives a 68-wide box starting at centerX - 34.
   * The clip is set again after paintDialogFrame before the text is drawn at the padded top-left.
   */
  public final void drawCenteredText(Graphics g, String text, int centerX, int centerY, Font font, int style) {
    int textWidth = font.stringWidth(text) + (Share.panelMaxHPad << 1);
    int textHeight = font.getHeight() + (Share.panelMaxVPad << 1);
    int startX = centerX - (textWidth >> 1);
    int startY = centerY - (textHeight >> 1);
    paintDialogFrame(g, startX, startY, textWidth, textHeight, Share.systemPanelBg, 0);
    g.setClip(startX, startY, textWidth, textHeight);
    g.setColor(16776960);
    g.setFont(font);
    Display.drawString(g, 0, text, startX + Share.panelMaxHPad, startY + Share.panelMaxVPad, 20);
  }
  
  /**
   * Draws an integer with one sprite per digit from digits[0..9] and returns the x just past the
   * last digit; a negative number would give a negative index. Anchor bits follow Graphics: RIGHT
   * (8) or HCENTER (1) move the start left by all or half of digitCount * spacing, and BOTTOM (32)
   * or VCENTER (2) move y up by all or half of height.
   */
  public static int drawNumber(Graphics g, Image[] images, int number, int x, int y, int spacing, int height, Animation[] digits, int anchor) {
    int maxValue = 1;
    int digitCount = StringUtil.digitCount(number);
    boolean hasDigit = false;
    int startX = x - (((anchor & 0x8) != 0) ? (digitCount * spacing) : (((anchor & 0x1) != 0) ? (digitCount * spacing >> 1) : 0));
    y -= ((anchor & 0x20) != 0) ? height : (((anchor & 0x2) != 0) ? (height >> 1) : 0);
    // maxValue ends one power of ten above the top digit: if digitCount gives 3 it is 1000, whose
    // first pass yields 0 and is skipped as a leading zero.
    for (int i = 0; i < digitCount; i++)
      maxValue *= 10; 
    // Tracing 305: 1000 gives 0 (skipped), 100 gives 3, 10 gives 0 (kept because a digit was
    // already drawn) and 1 gives 5. The maxDigit == 1 test makes the number 0 print as one digit.
    for (int maxDigit = maxValue; maxDigit > 0; maxDigit /= 10) {
      int digitValue = number % (maxDigit * 10) / maxDigit;
      if (digitValue > 0 || hasDigit || maxDigit == 1) {
        hasDigit = true;
        SpriteSet digit = digits[digitValue].getFrame().getFrame();
        digit.draw(g, images, startX, y, startX + digit.originX, y + digit.originY, digit.spriteWidth, digit.spriteHeight, null, null);
        startX += spacing;
      } 
    } 
    return startX;
  }
  
  public static void drawString(Graphics g, int textColor, String text, int x, int y, int anchor) {
    Display.drawString(g, textColor, text, x, y, anchor);
  }
  
  public static void drawLines(Graphics g, int textColor, String[] text, int startLine, int endLine, int x, int y, int lineHeight, Font font) {
    g.setFont(font);
    int oriColor = g.getColor();
    int k = 0;
    startLine = Math.max(startLine, 0);
    endLine = Math.min(startLine + endLine, text.length);
    for (int line = startLine; line < endLine; line++) {
      int nameWidth = 0;
      // The first line starts a new page, so span state left from earlier text is cleared.
      if (line == 0) {
        String[] parts = StringUtil.split(text[line], "：");
        altColor = false;
        colorLocked = false;
        if (parts.length > 1) {
          // The rest of the line starts after the width of the name and its colon.
          nameWidth = font.stringWidth(parts[0] + "：");
          g.setColor(14155724);
          Display.drawString(g, 468970, parts[0] + "：", x + 1, y + k * lineHeight, 20);
          g.setColor(oriColor);
          if (!drawAlternatingText(g, 3150851, 468970, Share.mapNameMarker, x + 1, y + k * lineHeight, font, parts[1], nameWidth))
            Display.drawString(g, 3150851, parts[1], x + 1 + nameWidth, y + k * lineHeight, 20); 
        } else {
          g.setColor(oriColor);
          if (!drawAlternatingText(g, 3150851, 468970, Share.mapNameMarker, x + 1, y + k * lineHeight, font, text[line], 0))
            Display.drawString(g, 3150851, text[line], x + 1, y + k * lineHeight, 20); 
        } 
      } else {
        String[] parts = StringUtil.split(text[line], Share.mapNameMarker);
        if (parts.length % 2 == 0) {
          altColor = false;
          colorLocked = false;
        } 
        g.setColor(oriColor);
        if (!drawAlternatingText(g, 3150851, 468970, Share.mapNameMarker, x + 1, y + k * lineHeight, font, text[line], 0))
          Display.drawString(g, 3150851, text[line], x + 1, y + k * lineHeight, 20); 
      } 
      Inventory.debugLog(74, "line__>>" + line + " text.length-->" + text.length + " k-->" + k + " end-->" + endLine);
      // After the last line of the whole text the span state is cleared so the next call starts
      // plain. A call that stops earlier leaves it set for a later call that continues the text.
      if (line == text.length - 1) {
        Inventory.debugLog(74, "------>>>>>>>>");
        colorLocked = false;
        altColor = false;
      } 
      k++;
    } 
  }
  
  /**
   * Same line-range rule as drawLines, but each line is drawn as it is, with no speaker or marker
   * handling, and is also printed to standard output.
   */
  public static void drawPlainLines(Graphics g, int textColor, String[] text, int startLine, int endLine, int x, int y, int lineHeight, Font font) {
    g.setFont(font);
    int oriColor = g.getColor();
    int k = 0;
    startLine = Math.max(startLine, 0);
    endLine = Math.min(startLine + endLine, text.length);
    for (int line = startLine; line < endLine; line++) {
      g.setColor(oriColor);
      Display.drawString(g, 0, text[line], x + 1, y + k * lineHeight, 20);
      System.out.println("text[line]:" + text[line]);
      k++;
    } 
  }
  
  /**
   * Splits text on marker and draws the fragments left to right from xOffset, switching colour at
   * each fragment. altColor decides whether the first fragment takes the highlight colour, so a
   * span left open on the previous line continues. Returns false only when there is no marker and
   * no open span, telling the caller to draw the line plainly.
   */
  private static boolean drawAlternatingText(Graphics g, int firstColor, int secondColor, String marker, int textX, int textY, Font font, String text, int xOffset) {
    String[] fragments = StringUtil.split(text, marker);
    int currentColor = altColor ? 468970 : firstColor;
    int defaultColor = g.getColor();
    Inventory.debugLog(73, "text===temptext.length=" + fragments.length);
    if (fragments.length > 1) {
      g.setColor(defaultColor);
      for (int i = 0; i < fragments.length; i++) {
        Inventory.debugLog(73, "text===temptext<" + altColor + "--" + ((i % 2 == 0)) + ">=" + fragments[i]);
        if (i % 2 == 0) {
          g.setColor(altColor ? 14155724 : defaultColor);
          Display.drawString(g, currentColor, fragments[i], textX + xOffset, textY, 20);
          currentColor = (currentColor == 468970) ? firstColor : 468970;
        } else {
          g.setColor(altColor ? defaultColor : 14155724);
          Display.drawString(g, currentColor, fragments[i], textX + xOffset, textY, 20);
          currentColor = (currentColor == firstColor) ? 468970 : firstColor;
        } 
        xOffset += font.stringWidth(fragments[i]);
      } 
      g.setColor(defaultColor);
      // An even fragment count means the last fragment is in the opposite colour to the first. The
      // first time this happens altColor flips, opening or closing a span for the next line.
      // colorLocked limits that flip to once until drawLines resets it; after that, an even count
      // can only close an open span.
      if (!colorLocked) {
        Inventory.debugLog(74, "=============");
        if (fragments.length % 2 == 0) {
          if (altColor) {
            altColor = false;
          } else {
            altColor = true;
          } 
          Inventory.debugLog(73, "text===setColor=" + altColor);
        } 
        colorLocked = true;
      } else if (altColor && fragments.length % 2 == 0) {
        altColor = false;
      } 
      return true;
    } 
    // No marker on this line: if a span is open, the whole line continues it in the highlight
    // colour.
    if (altColor) {
      g.setColor(14155724);
      Display.drawString(g, 468970, fragments[0], textX + xOffset, textY, 20);
      return true;
    } 
    return false;
  }
}

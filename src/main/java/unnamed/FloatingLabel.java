/*
 * Animates one battle pop-up, a damage figure or a text line, as it drifts from a fixed origin.
 * The owner calls advance() each frame, then draw() paints the label at scroll plus origin plus
 * displacement. The sideways speed is fixed at construction, and the vertical speed changes by
 * Share.battleVAccel on every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import cyrotor.game.system.Share;

public final class FloatingLabel
{
    public FloatingLabel(int kind, int direction, int value, int fighterX, final int originX, final int originY)
    {
        this.kind = kind;
        this.value = value;
        this.fighterX = fighterX;
        this.originX = originX;
        this.originY = originY;
        this.screen = Display.getInstance();
        // Direction 1 negates the random speed from StringUtil.randomInt(0, Share.battleHSpeedMax)
        // so the label drifts left, direction 2 uses it as is, and any other value gives no
        // sideways drift.
        this.velocityX = ((direction == 1) ? (-StringUtil.randomInt(0, Share.battleHSpeedMax)) : ((direction == 2) ? StringUtil.randomInt(0, Share.battleHSpeedMax) : 0));
        this.velocityY = Share.battleVSpeed;
        this.limitY = this.displacementY;
    }

    // Text label: direction and value are ignored, it rises straight up.
    public FloatingLabel(int direction, int value, final String text, int fighterX, final int originX, final int originY)
    {
        this.kind = 3;
        this.text = text;
        this.fighterX = fighterX;
        this.originX = originX;
        this.originY = originY;
        this.screen = Display.getInstance();
        this.velocityX = 0;
        this.velocityY = Share.battleVSpeed;
        this.limitY = this.displacementY;
    }

    /**
     * Moves the label by one frame and reports whether it is still at or above its start height,
     * since limitY was copied while displacementY was 0. For instance, with a vertical speed of 3
     * and an acceleration of -1, displacementY goes -3, -5, -6, -6, -5, -3, 0, 4, so the eighth
     * call returns false.
     */
    public final boolean advance()
    {
        this.displacementX += this.velocityX;
        this.displacementY -= this.velocityY;
        this.velocityY += Share.battleVAccel;
        return this.displacementY <= this.limitY;
    }

    public final void draw(final Graphics graphics, final int scrollX, final int scrollY, final BattleUI battleUI)
    {
        if (this.kind == 3)
        {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screen.width, this.screen.height);
            Display.drawText(graphics, 0, this.text, scrollX + this.originX + this.displacementX, scrollY + this.originY + this.displacementY, 17);
            return;
        }
        battleUI.paintDamageNumber(graphics, scrollX + this.originX + this.displacementX, scrollY + this.originY + this.displacementY, this.value, this.kind);
    }

    private int limitY;
    private int kind;
    private int velocityX;
    private int velocityY;
    public int fighterX;
    private int value;
    private String text;
    private Display screen;
    private int originX;
    private int originY;
    private int displacementX;
    private int displacementY;
}

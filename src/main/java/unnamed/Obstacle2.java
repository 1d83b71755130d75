/*
 * An actor with a fixed kind whose animation can be swapped by id from the stage; it reports every
 * source except a Player3 as friendly.
 */
package unnamed;

public final class Obstacle2 extends Actor {

    private Stage game;
    public final int kind;

    public Obstacle2(Stage game, Animation animation, int x, int y, int kind) {
        super(animation, x, y);
        this.game = game;
        this.kind = kind;
    }

    public final void setAnimation(String id) {
        setSprite(game.findAnimation(id).copy());
    }

    public final boolean isFriendly(Actor source) {

        return source instanceof Player3 ? false : true;
    }
}

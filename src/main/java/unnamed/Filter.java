/*
 * Declares a single transformation that takes a Sprite and returns a Sprite.
 */
package unnamed;

public interface Filter {
    public abstract Sprite filter(Sprite sprite);
}

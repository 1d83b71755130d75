/*
 * Declares a callback that receives an enemy when an action occurs.
 */
package unnamed;

public interface ActionListener {

    public abstract void onAction(Enemy enemy);
}

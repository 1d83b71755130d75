/*
 * Callback that receives a key together with its new value.
 */
package unnamed;

public interface ValueListener {
    void onValueChanged(String key, Object newValue);
}

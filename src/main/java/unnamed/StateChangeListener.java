/*
 * Single-method callback interface receiving one boolean state value.
 */
package unnamed;

interface StateChangeListener {
    void onStateChanged(boolean state);
}

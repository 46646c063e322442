/*
 * Single-method callback that receives one integer count through onCount.
 */
package unnamed;

interface CountCallback {
    void onCount(int count);
}

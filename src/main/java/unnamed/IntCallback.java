/*
 * Single-method callback that passes back one integer result.
 */
package unnamed;

/**
 * Hands back one int, e.g. the index picked in DialogHelper.showChoiceDialog (-1 for cancel).
 */
public interface IntCallback {
    void onResult(int value);
}

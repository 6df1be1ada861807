/*
 * Single callback fired when a load-more button is pressed.
 */
package mobile.app.wasabee.listener;

public interface OnLoadMoreListener {
    void onLoadMoreButtonPressed();
}

/*
 * Receives star counts treated as positive, from OK or force mode.
 */
package app.talvevio.ui.ratedialog;

public interface ReviewListener {

    void onReview(int stars);
}

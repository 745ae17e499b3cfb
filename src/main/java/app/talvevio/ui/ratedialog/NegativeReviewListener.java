/*
 * Receives OK-confirmed ratings at or below upperBound, in place of the email form.
 */
package app.talvevio.ui.ratedialog;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}

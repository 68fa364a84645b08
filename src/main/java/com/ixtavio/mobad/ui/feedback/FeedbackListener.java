/*
 * Receives the feedback dialog's outcome: either the chosen tag number or a close.
 */
package com.ixtavio.mobad.ui.feedback;

public interface FeedbackListener {
    void onTagSelected(int tagType);

    void onClosed(boolean isCancel);
}

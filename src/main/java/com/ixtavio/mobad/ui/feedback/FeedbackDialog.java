/*
 * Shows a list dialog of every FeedBackTag label in enum order and maps the picked row back to its
 * tag number.
 */
package com.ixtavio.mobad.ui.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.ixtavio.mobad.ui.feedback.data.FeedBackTag;

/** Lists the feedback tags; a tag is told to the listener, a cancel as a close. */
public class FeedbackDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Context context;
    private final FeedbackListener listener;

    public FeedbackDialog(Context context, FeedbackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(View anchor) {
        // Labels follow values() order, so the row index in onClick picks the same constant.
        FeedBackTag[] tags = FeedBackTag.values();
        String[] labels = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            labels[i] = tags[i].label;
        }
        new AlertDialog.Builder(context).setItems(labels, this).setOnCancelListener(this).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index; for example, row 1 is TAG_BLOCK_CONTENT, so tag 2 is sent.
        listener.onTagSelected(FeedBackTag.values()[which].getTag());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a cancel reports a close, always with true; picking an item does not call onClosed.
        listener.onClosed(true);
    }
}

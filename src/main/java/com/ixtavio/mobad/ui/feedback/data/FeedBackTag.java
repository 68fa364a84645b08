/*
 * The feedback choices, each with a fixed tag number from 1 to 3 and a display label, in dialog
 * order.
 */
package com.ixtavio.mobad.ui.feedback.data;

public enum FeedBackTag {
    TAG_NOT_INTERESTED(1, "不感兴趣"),
    TAG_BLOCK_CONTENT(2, "屏蔽此类内容"),
    TAG_CONTENT_COMPLAINT(3, "内容投诉");

    private final int tag;
    public final String label;

    FeedBackTag(int tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    public int getTag() {
        return tag;
    }
}

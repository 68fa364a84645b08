/*
 * Keeps only the code id and the accepted image and express sizes; the SDK's builder takes many
 * more settings.
 */
package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's load request: the code (pos) id, the accepted image size and the express view size. */
public class AdSlot {
    final String codeId;
    final int width;
    final int height;
    final float expressWidth;
    final float expressHeight;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        width = builder.width;
        height = builder.height;
        expressWidth = builder.expressWidth;
        expressHeight = builder.expressHeight;
    }

    public static class Builder {
        private String codeId;
        private int width;
        private int height;
        private float expressWidth;
        private float expressHeight;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            expressWidth = width;
            expressHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}

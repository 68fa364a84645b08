/*
 * Immutable template width and height; the banner divides them to size its image.
 */
package com.ixtavio.mobad.template.model;

public class TemplateSize {
    public final int width;
    public final int height;

    public TemplateSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

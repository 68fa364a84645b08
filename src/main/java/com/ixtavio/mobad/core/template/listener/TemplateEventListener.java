/*
 * Every callback has an empty default, so an implementer overrides only the events it needs and
 * ignores the rest.
 */
package com.ixtavio.mobad.core.template.listener;

/** What a rendered template's host hears. */
public interface TemplateEventListener {
    default void onShowFail(int code, String message) {
    }

    default void onRender() {
    }

    default void onShow() {
    }

    default void onFeedback() {
    }

    default void onClick() {
    }

    default void onClose() {
    }
}

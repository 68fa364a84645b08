/*
 * Empty template settings class; TemplateView passes a new instance to the banner template.
 */
package com.ixtavio.mobad.common;

public class TemplateConfig {
}

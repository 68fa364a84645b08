/*
 * Empty options class with no fields or methods.
 */
package com.ixtavio.mobad.ads;

public class AdOptions {
}

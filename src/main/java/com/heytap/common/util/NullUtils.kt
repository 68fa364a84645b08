/*
 * Null-to-default helpers: a null Int becomes 0 and a null String becomes empty.
 */
package com.heytap.common.util

fun Int?.ifIntNull(): Int = this ?: 0

fun String?.ifStringNull(): String = this ?: ""

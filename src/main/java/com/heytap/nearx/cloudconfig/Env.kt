package com.heytap.nearx.cloudconfig

enum class Env {
    RELEASE, TEST;

    fun isDebug() = this == TEST

    /** The test gateway, set by the system property nearx.cloudconfig.testUrl. */
    fun testUpdateUrl(): String = System.getProperty("nearx.cloudconfig.testUrl", "http://localhost:8080")
}

/*
 * Maps wire integers to DNS types; an unknown value, such as 5, becomes TYPE_LOCAL.
 */
package com.heytap.common.bean

enum class DnsType(val value: Int) {
    TYPE_LOCAL(0), TYPE_HTTP(1), TYPE_HTTP_ALLNET(2);

    companion object {
        fun dnsType(value: Int) = values().firstOrNull { it.value == value } ?: TYPE_LOCAL
    }
}

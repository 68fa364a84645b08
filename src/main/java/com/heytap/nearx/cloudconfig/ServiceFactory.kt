/*
 * A concurrent registry keyed by the exact Class object, so lookups by a subclass or superclass
 * miss, and registering the same class again replaces its service.
 */
package com.heytap.nearx.cloudconfig

import java.util.concurrent.ConcurrentHashMap

class ServiceFactory {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> register(clazz: Class<T>, service: T) {
        services[clazz] = service as Any
    }

    fun <T> get(clazz: Class<T>): T? = clazz.cast(services[clazz])
}

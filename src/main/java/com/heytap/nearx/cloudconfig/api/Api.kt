/*
 * Declares the pluggable contracts around the cloud-config controller. Most are interfaces whose
 * only behaviour lives in their defaults: the CN area's host, a factory that chooses a config
 * instance by type, a pass-through interceptor and a statistic handler that only logs. A config
 * instance reads its content from the shared CloudConfigState on each call, so it returns whatever
 * the latest update stored.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context
import com.heytap.common.CommonLogger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CloudConfigState
import com.heytap.nearx.cloudconfig.impl.AppConfigInstance
import com.heytap.nearx.cloudconfig.impl.AreaHostImpl
import com.heytap.nearx.cloudconfig.impl.GatewayConfigInstance
import com.heytap.nearx.cloudconfig.impl.LocalConfigInstance
import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.lang.reflect.Type

/** What the data sources tell the controller, and the services it holds. */
interface Reporter {
    fun <T> getService(clazz: Class<T>): T?
    fun <T> registerService(clazz: Class<T>, service: T)
    fun <T> getServiceFor(service: Class<T>): T
    fun notifyUpdate(newVersion: Int)
    fun onConfigChecked(configType: Int, configId: String, version: Int)
    fun reportEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
    fun handleException(msg: String, throwable: Throwable)
    fun getIdentity(): Pair<String, Int>
    fun isDebug(): Boolean
    fun checkUpdateDefault(): Boolean
}

/** The gateway of an area, attached to the controller that asks it. */
interface AreaHost {
    fun attach(ctrl: CloudConfigCtrl)
    fun gatewayUrl(): String
}

enum class AreaCode(private val host: String) {
    CN("https://nearx-cloudconfig.cn");

    /**
     * Builds a new AreaHostImpl on each call, so each caller gets its own instance for this host.
     */
    fun areaHost(): AreaHost = AreaHostImpl(host)
}

/** A local config and its content. */
interface Source {
    val configId: String
    val configType: Int
    val version: Int
    fun content(): String
}

interface ConfigStateListener {
    fun trace(configId: String): CloudConfigState
}

/** A config's instance: its current content, by its config type (1 App, 2 Gateway, 3 Local). */
open class ConfigInstance<T>(val context: Context, val state: CloudConfigState) {
    /**
     * Erasure makes this cast unchecked: content is a String?, and it is returned as T with no
     * runtime check.
     */
    @Suppress("UNCHECKED_CAST")
    fun current(): T? = state.content as T?

    fun interface Factory<T> {
        fun create(context: Context, state: CloudConfigState): ConfigInstance<T>
    }

    companion object {
        /**
         * Any type other than 1 or 2 falls to LocalConfigInstance, including the 0 a
         * CloudConfigState holds before its first update.
         */
        fun defaultFactory() = Factory<String> { context, state ->
            when (state.configType) {
                1 -> AppConfigInstance(context, state)
                2 -> GatewayConfigInstance(context, state)
                else -> LocalConfigInstance(context, state)
            }
        }
    }
}

fun interface Converter<In, Out> {
    fun convert(value: In): Out

    interface Factory {
        /**
         * The result is nullable, so callers must handle a factory that offers no converter for
         * the given types.
         */
        fun get(ctrl: CloudConfigCtrl, inType: Type, outType: Type): Converter<*, *>?
    }

    interface EntityFactory
}

fun interface CallAdapter<R, T> {
    fun adapt(value: R): T

    interface Factory {
        fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl): CallAdapter<*, *>?
    }
}

/** Sees each call of the services it is registered for, and may change its result. */
interface Interceptor {
    fun intercept(method: Method, args: Array<out Any?>?, result: Any?): Any?

    companion object {
        // Returns the result unchanged, and getDefault hands out this one shared instance.
        private val DEFAULT = object : Interceptor {
            override fun intercept(method: Method, args: Array<out Any?>?, result: Any?) = result
        }

        fun getDefault() = DEFAULT
    }
}

interface StatisticHandler {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}

class DefaultStatisticHandler(private val context: Context, private val logger: CommonLogger) : StatisticHandler {
    override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String,
                                   map: Map<String, String>) {
        // Only logs. With a CommonLogger this reaches logcat when the logger's level is INFO or
        // lower, as for example "[7] cat/evt: {k=v}".
        logger.i("Statistic", "[$appId] $categoryId/$eventId: $map")
    }
}

interface ExceptionHandler {
    fun onException(msg: String, throwable: Throwable)
}

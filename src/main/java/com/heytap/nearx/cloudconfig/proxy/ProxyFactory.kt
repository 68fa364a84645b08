/*
 * Builds dynamic proxies for @Config service interfaces. Each call follows the same steps. It
 * looks up the config's current content and passes it through one ProxyAdapter for each parameter
 * annotation. It then converts the result to the method's generic return type, adapts it, and lets
 * an interceptor registered for the service replace it. Annotation parsers, interceptors and
 * config instances are held in thread-safe collections and should be registered before the calls
 * that need them.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.common.CommonLogger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.ConfigInstance
import com.heytap.nearx.cloudconfig.api.Interceptor
import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Applies a service method's parameter to the config's content. */
fun interface ProxyAdapter<H> {
    /**
     * Adapters are chained, so the content returned here becomes the input of the next adapter.
     */
    fun apply(value: H, arg: Any?): H
}

/** Makes service proxies whose calls read their config, converted and adapted to the method's return type. */
class ProxyFactory(private val ctrl: CloudConfigCtrl) {
    private val parsers = CopyOnWriteArrayList<AnnotationParser>()
    private val interceptors = ConcurrentHashMap<Class<*>, Interceptor>()
    private val instances = InstanceManager()

    class InstanceManager {
        val instances = ConcurrentHashMap<String, ConfigInstance<*>>()

        fun register(instance: ConfigInstance<*>) {
            // A later instance with the same configId replaces the earlier one.
            instances[instance.state.configId] = instance
        }
    }

    fun instanceManager() = instances

    fun addAnnotationParser(parser: AnnotationParser) {
        parsers.add(parser)
    }

    fun registerInterceptor(interceptor: Interceptor, env: Env, logger: CommonLogger, vararg clazz: Class<*>) {
        // Each class maps to one interceptor, and registering again for a class replaces the
        // earlier one.
        clazz.forEach { interceptors[it] = interceptor }
        logger.d("ProxyFactory", "[$env] interceptor for ${clazz.map { it.name }}")
    }

    fun configInfo(service: Class<*>): Pair<String, Int> {
        // requireNotNull throws IllegalArgumentException naming the service when @Config is
        // missing. A @Config without a type gives 1.
        val config = requireNotNull(service.getAnnotation(Config::class.java)) { "${service.name} has no @Config" }
        return config.configId to config.type
    }

    @Suppress("UNCHECKED_CAST")
    fun <H> parseParameter(method: Method, index: Int, type: Type, methodAnnotations: Array<Annotation>,
                           annotation: Annotation): ProxyAdapter<H> {
        // The first registered parser that supports the annotation wins, so the order of
        // addAnnotationParser calls matters.
        val parser = parsers.firstOrNull { it.isSupport(annotation) }
            ?: throw IllegalArgumentException("no AnnotationParser takes $annotation (parameter $index of ${method.name})")
        return parser.parse(ctrl, method, index, type, methodAnnotations, annotation) as ProxyAdapter<H>
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> "${service.name}@${Integer.toHexString(System.identityHashCode(proxy))}"
        }
        val (configId, type) = configInfo(service)
        // An instance registered here is preferred over ctrl's. content stays null when neither
        // has the config.
        var content = (instances.instances[configId] ?: ctrl.getConfigInstance(configId, type))?.current() as String?
        val annotations = method.annotations as Array<Annotation>
        // Adapters run by parameter, then by annotation within a parameter. For example, one
        // annotation on each of two parameters yields a2(a1(content, args[0]), args[1]).
        method.parameterAnnotations.forEachIndexed { i, parameterAnnotations ->
            parameterAnnotations.forEach {
                content = ctrl.getProxyAdapter<String?>(method, i, method.genericParameterTypes[i], annotations,
                    it as Annotation).apply(content, args[i])
            }
        }
        // Null content skips conversion, so the call adapter then receives null.
        val value = content?.let { ctrl.getConverter<String, Any?>(String::class.java, method.genericReturnType).convert(it) }
        val result = (ctrl.getCallAdapter(method.genericReturnType, annotations) as CallAdapter<Any?, Any?>).adapt(value)
        // If the interceptor returns null, the elvis operator falls back to the adapted result.
        interceptors[service]?.intercept(method, args, result) ?: result
    } as T
}

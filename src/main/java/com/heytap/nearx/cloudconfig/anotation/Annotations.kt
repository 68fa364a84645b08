package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.proxy.ProxyAdapter
import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Names the config (its id and type) that a service interface reads. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Config(val configId: String, val type: Int = 1)

/** Makes a ProxyAdapter for the service method parameters annotated as it supports. */
interface AnnotationParser {
    fun isSupport(annotation: Annotation): Boolean

    fun parse(ctrl: CloudConfigCtrl, method: Method, index: Int, type: Type, methodAnnotations: Array<Annotation>,
              annotation: Annotation): ProxyAdapter<*>
}

/*
 * Supplies the default cloud-config pieces. These are String config instances for app, gateway and
 * local configs, an AreaHost holding a fixed gateway url, a call adapter factory that passes
 * values through, and a converter factory from config text to String, JSONObject or JSONArray.
 * Both factories return null for types they don't handle.
 */
package com.heytap.nearx.cloudconfig.impl

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.ConfigInstance
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.bean.CloudConfigState
import org.json.JSONArray
import org.json.JSONObject
import java.lang.annotation.Annotation
import java.lang.reflect.Type

class AppConfigInstance(context: Context, state: CloudConfigState) : ConfigInstance<String>(context, state)

class GatewayConfigInstance(context: Context, state: CloudConfigState) : ConfigInstance<String>(context, state)

class LocalConfigInstance(context: Context, state: CloudConfigState) : ConfigInstance<String>(context, state)

class AreaHostImpl(private val url: String) : AreaHost {
    override fun attach(ctrl: CloudConfigCtrl) {
        // attach only logs the url. gatewayUrl returns the constructor's url unchanged.
        ctrl.getLogger().d("AreaHost", "gateway $url")
    }

    override fun gatewayUrl() = url
}

/** Returns the value as it is, for every type but void. */
object DefaultCallAdapterFactory {
    private val factory = object : CallAdapter.Factory {
        override fun get(returnType: Type, annotations: Array<Annotation>,
                         ctrl: CloudConfigCtrl) = if (returnType == Void.TYPE) null else CallAdapter<Any?, Any?> { it }
    }

    fun getFactory(): CallAdapter.Factory = factory
}

/** Converts config text to String, JSONObject or JSONArray. */
object DefaultConverterFactory {
    private val converterFactory = object : Converter.Factory {
        override fun get(ctrl: CloudConfigCtrl, inType: Type, outType: Type) =
            if (inType != String::class.java) null else when (outType) {
                String::class.java -> Converter<String, String> { it }
                JSONObject::class.java -> Converter<String, JSONObject> { JSONObject(it) }
                JSONArray::class.java -> Converter<String, JSONArray> { JSONArray(it) }
                else -> null
            }
    }
    private val entityFactory = object : Converter.EntityFactory {}

    fun getConverterFactory(): Converter.Factory = converterFactory

    fun getEntityFactory(): Converter.EntityFactory = entityFactory
}

package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.api.Source

/** A local config shipped as the app's asset of that name. */
class LocalSource(override val configId: String, private val context: Context) : Source {
    override val configType = 3
    override val version = 0

    override fun content() = context.assets.open(configId).use { it.readBytes().toString(Charsets.UTF_8) }
}

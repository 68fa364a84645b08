/*
 * Holds one config's latest values and pushes each update to its observers synchronously, on the
 * thread that calls update, after all three fields are set.
 */
package com.heytap.nearx.cloudconfig.bean

import java.util.concurrent.CopyOnWriteArrayList

/** A config's type, version and content; its observers hear each change. */
class CloudConfigState(val configId: String) {
    var configType = 0
    var version = 0
    var content: String? = null
    /**
     * Copy-on-write iteration lets an observer be added during a notification; the new observer is
     * first called on the next update.
     */
    private val observers = CopyOnWriteArrayList<(CloudConfigState) -> Unit>()

    /**
     * True until the first update, because content starts null.
     */
    fun isUpdateNeeded() = content == null

    fun addObserver(observer: (CloudConfigState) -> Unit) {
        observers.add(observer)
    }

    fun update(type: Int, version: Int, content: String) {
        configType = type
        this.version = version
        this.content = content
        observers.forEach { it(this) }
    }

    override fun toString() = "$configId(type=$configType, version=$version)"
}

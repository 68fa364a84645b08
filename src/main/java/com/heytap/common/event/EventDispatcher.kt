package com.heytap.common.event

import com.heytap.common.Event

/** What an event is about; a call's is its CallEventContext. */
interface EventContext

class EventDispatcher(private val subscribers: List<Subscriber>) {

    fun dispatch(event: Event, context: EventContext, vararg args: Any) {
        subscribers.forEach { it.onEvent(event, context, *args) }
    }

    interface Subscriber {
        fun onEvent(event: Event, context: EventContext, vararg args: Any)
    }
}

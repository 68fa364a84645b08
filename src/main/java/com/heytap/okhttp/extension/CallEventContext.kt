/*
 * Wraps a Call so that event subscribers can tell which call an event concerns.
 */
package com.heytap.okhttp.extension

import com.heytap.common.event.EventContext
import com.heytap.nearx.okhttp3.Call

class CallEventContext(val call: Call) : EventContext

/*
 * Builds a new mutable map of event parameters that holds only the position id, under the key
 * pos_id.
 */
package com.ixtavio.mobad.mobks.event;

import java.util.HashMap;
import java.util.Map;

public class EventParams {

    public static Map<String, String> build(String posId) {
        Map<String, String> params = new HashMap<>();
        params.put("pos_id", posId);
        return params;
    }
}

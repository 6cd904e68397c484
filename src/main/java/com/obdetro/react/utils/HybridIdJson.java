package com.obdetro.react.utils;

import com.evsafen.sdk.utils.JsonMapperHolder;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * JSON conversions of the React layer, through the shared mapper.
 */
public class HybridIdJson {

    public static String toJson(Object value) {
        try {
            return JsonMapperHolder.getMapper().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

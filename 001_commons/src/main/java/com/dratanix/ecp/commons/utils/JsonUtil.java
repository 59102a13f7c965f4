/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper. Read
 * failures map to E102 and write failures to E717.
 */
package com.dratanix.ecp.commons.utils;

import com.dratanix.ecp.commons.helper.Errors;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 与对象互转(Jackson)
 */
public final class JsonUtil {

    /**
     * Shared across threads; an ObjectMapper can be used concurrently once it is no longer being
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JSON串转为对象
     */
    public static <T> T toBean(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E102, ex);
        }
    }

    /**
     * 对象转为JSON串
     */
    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E717, ex);
        }
    }

    private JsonUtil() {
    }
}

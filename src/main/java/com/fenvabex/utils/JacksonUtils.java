/*
 * Converts beans to and from JSON through one shared ObjectMapper.
 */
package com.fenvabex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JacksonUtils {
    /**
     * Unknown JSON fields are skipped rather than failing the read; once configured, the mapper
     * can be shared across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The bean as JSON, or "" when it cannot be written.
     */
    public static String beanAsString(Object bean) {
        try {
            return MAPPER.writeValueAsString(bean);
        } catch (JsonProcessingException e) {
            LogUtils.E("beanAsString: " + e.getMessage());
            return "";
        }
    }

    /**
     * Unlike beanAsString, a bad input surfaces to the caller as an IOException.
     */
    public static <T> T stringAsBean(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}

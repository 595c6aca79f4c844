/*
 * Shares one ObjectMapper and wraps every parse or write failure in a DrmException, so callers
 * handle a single exception type.
 */
package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    /**
     * Unknown properties are ignored, so JSON with extra keys still binds to the beans; the mapper
     * is configured once here, before any use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        // This is the shared instance, so reconfiguring it changes behaviour for every caller of
        // fromJson and toJson.
        return MAPPER;
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws DrmException {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new DrmException("parse json failed.", e);
        }
    }

    public static String toJson(Object object) throws DrmException {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new DrmException("write json failed.", e);
        }
    }
}

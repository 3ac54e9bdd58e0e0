/*
 * Builds a new Jackson ObjectMapper on each call, with one module that registers the given
 * deserializer for the given class; no mapper is cached.
 */
package com.dordedor.gitapp.util;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class ObjectMapperUtil {


    public static ObjectMapper getObjectMapper(Class clazz, JsonDeserializer jsonDeserializer) {
        ObjectMapper objectMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addDeserializer(clazz, jsonDeserializer);
        objectMapper.registerModule(module);
        return objectMapper;
    }
}

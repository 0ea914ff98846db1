package com.brisalio.autour.db;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the content models, which are read from their stored JSON.
 */
public class Model {
    /** Shared mapper; unknown JSON properties are ignored. */
    public static ObjectMapper objectmapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}

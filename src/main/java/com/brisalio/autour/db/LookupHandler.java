package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds active items by a property of their stored JSON, including ones the models do not map.
 */
public class LookupHandler {
    /** Every active item of class cls whose JSON property field equals value. */
    public static <T extends VersionedModel> List<T> fetch_field(String field, String value, final Class<T> cls) {
        List<T> found = new ArrayList<T>();
        for (T model : Datastore.iterate(new TypeReference<T>() {
            @Override
            public java.lang.reflect.Type getType() {
                return cls;
            }
        })) {
            try {
                String json = Datastore.get_version(model.uid);
                if (json != null && value != null && value.equals(new JSONObject(json).optString(field, null)))
                    found.add(model);
            } catch (JSONException e) {
                // An item that does not parse has no such field.
            }
        }
        return found;
    }
}

/*
 * Reads the bundled business-api.json asset once at construction, parses it as JSON, and indexes
 * each entry of its operations array by its id field. Callers look entries up through operation,
 * and object is a helper for building JSON objects from key-value pairs.
 */
package com.lorbetro.stability;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the bundled business API contract and indexes its operations by id. */
final class ApiCatalog {
    final JSONObject contract;
    /**
     * Preserves the contract's order. A repeated id replaces the earlier entry but keeps its
     * original position.
     */
    final Map<String, JSONObject> operations = new LinkedHashMap<>();

    /**
     * Throws if the asset is missing or not valid JSON, if it lacks an operations array, or if any
     * operation lacks an id.
     */
    ApiCatalog(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("business-api.json")) {
            contract = new JSONObject(SessionStore.read(input, 1024 * 1024));
        }
        JSONArray array = contract.getJSONArray("operations");
        for (int i = 0; i < array.length(); i++) {
            JSONObject operation = array.getJSONObject(i);
            operations.put(operation.getString("id"), operation);
        }
    }

    JSONObject operation(String id) throws IOException {
        JSONObject operation = operations.get(id);
        // An unknown id is reported as an IOException, so callers handle it the same way as I/O
        // failures.
        if (operation == null) throw new IOException("未定义接口：" + id);
        return operation;
    }

    /**
     * Arguments alternate key and value, so object("a", 1, "b", true) gives {"a":1,"b":true}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a JSONException (for example, a
     * non-finite number) is rethrown unchecked.
     */
    static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }
}

/*
 * Reads values out of a Gson tree strictly, throwing ManifestException with a message that starts
 * with the caller's location label, such as mods[3]. The required readers call the optional ones
 * with a null fallback and turn that null into a missing-field error. So an absent field, a JSON
 * null and, for text, a blank string all count as missing. A value of the wrong JSON type is
 * always an error and is never converted.
 */
package com.peldefen.synccursecraft.manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Lectura estricta de JSON: los errores siempre llevan la ruta del campo en el
 * manifest.
 */
final class Json {

    private Json() {}

    /**
     * The label in what prefixes both kinds of error, and Gson's parse failure is kept as the
     * cause.
     */
    static JsonObject parseObject(String json, String what) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                throw new ManifestException(what + ": expected a JSON object at the root.");
            }
            return root.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ManifestException(what + ": malformed JSON. " + e.getMessage(), e);
        }
    }

    static JsonObject object(JsonObject parent, String field, String where) {
        JsonElement element = require(parent, field, where);
        if (!element.isJsonObject()) {
            throw new ManifestException(where + ": field '" + field + "' should be an object.");
        }
        return element.getAsJsonObject();
    }

    static JsonArray array(JsonObject parent, String field, String where) {
        JsonElement element = require(parent, field, where);
        if (!element.isJsonArray()) {
            throw new ManifestException(where + ": field '" + field + "' should be a list.");
        }
        return element.getAsJsonArray();
    }

    static String string(JsonObject parent, String field, String where) {
        // Because the fallback is null, blank text such as "   " is reported as a missing field,
        // not returned as an empty string.
        String value = optionalString(parent, field, where, null);
        if (value == null) {
            throw new ManifestException(where + ": missing required field '" + field + "'.");
        }
        return value;
    }

    static String optionalString(JsonObject parent, String field, String where, String fallback) {
        JsonElement element = parent.get(field);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new ManifestException(where + ": field '" + field + "' should be text.");
        }
        // Trimming comes before the emptiness test: " a.jar " yields "a.jar", while "  " yields
        // the fallback.
        String value = element.getAsString().trim();
        return value.isEmpty() ? fallback : value;
    }

    static long number(JsonObject parent, String field, String where) {
        Long value = optionalNumber(parent, field, where, null);
        if (value == null) {
            throw new ManifestException(where + ": missing required numeric field '" + field + "'.");
        }
        return value;
    }

    static Long optionalNumber(JsonObject parent, String field, String where, Long fallback) {
        JsonElement element = parent.get(field);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // Only a JSON number passes here; a quoted "12" is rejected as text.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new ManifestException(where + ": field '" + field + "' should be a number.");
        }
        return element.getAsLong();
    }

    static int intValue(JsonObject parent, String field, String where) {
        // For values outside int range, such as 3000000000, Math.toIntExact throws
        // ArithmeticException rather than ManifestException.
        return Math.toIntExact(number(parent, field, where));
    }

    private static JsonElement require(JsonObject parent, String field, String where) {
        // This helper only checks that the field is present; object and array then check its type
        // themselves.
        JsonElement element = parent.get(field);
        if (element == null || element.isJsonNull()) {
            throw new ManifestException(where + ": missing required field '" + field + "'.");
        }
        return element;
    }
}

/*
 * Collects event attributes in a map and renders them as a JSON object string. Each put first runs
 * the validator's null and length checks, then putAttribute asks the validator whether the map can
 * take the key before storing it.
 */
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AnswersAttributes {
    final AnswersEventValidator validator;
    final Map attributes;

    public AnswersAttributes(AnswersEventValidator answersEventValidator) {
        this.attributes = new HashMap();
        this.validator = answersEventValidator;
    }

    void put(String key, String value) {
        if (!this.validator.isNull(key, "key") && !this.validator.isNull(value, "value")) {
            key = this.validator.limitStringLength(key);
            value = this.validator.limitStringLength(value);
            putAttribute(key, value);
        }
    }

    /**
     * Number values are stored as given, and only the key is length-limited; a put is skipped if
     * the validator reports either argument as null.
     */
    void put(String key, Number value) {
        if (!this.validator.isNull(key, "key") && !this.validator.isNull(value, "value")) {
            key = this.validator.limitStringLength(key);
            putAttribute(key, value);
        }
    }

    void putAttribute(String key, Object value) {
        if (!this.validator.isFullMap(this.attributes, key)) {
            this.attributes.put(key, value);
        }
    }

    @Override
    public String toString() {
        // The map's key/value pairs become the fields of one JSON object.
        return new JSONObject(this.attributes).toString();
    }
}

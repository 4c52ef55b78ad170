package com.crashlytics.android.answers;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's attribute validator (not served): checks attributes against
 * the limits it is given, logging each breach, or throwing in fail-fast mode.
 */
class AnswersEventValidator {
    final int maxNumAttributes;
    final int maxStringLength;
    final boolean failFast;

    AnswersEventValidator(int maxNumAttributes, int maxStringLength, boolean failFast) {
        this.maxNumAttributes = maxNumAttributes;
        this.maxStringLength = maxStringLength;
        this.failFast = failFast;
    }

    String limitStringLength(String value) {
        if (value.length() <= maxStringLength) {
            return value;
        }
        report(new IllegalArgumentException("String is longer than " + maxStringLength + " characters"));
        return value.substring(0, maxStringLength);
    }

    boolean isNull(Object object, String paramName) {
        if (object != null) {
            return false;
        }
        report(new NullPointerException(paramName + " must not be null"));
        return true;
    }

    boolean isFullMap(Map<String, Object> attributeMap, String key) {
        if (attributeMap.size() < maxNumAttributes || attributeMap.containsKey(key)) {
            return false;
        }
        report(new IllegalArgumentException("Limit of " + maxNumAttributes + " attributes reached"));
        return true;
    }

    private void report(RuntimeException ex) {
        if (failFast) {
            throw ex;
        }
        Log.e("Answers", ex.getMessage(), ex);
    }
}

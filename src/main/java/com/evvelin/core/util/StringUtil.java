package com.evvelin.core.util;

/**
 * String checks used before binding or reading values.
 */
public class StringUtil {

    public static boolean isEmpty(String val) {
        return val == null || val.isEmpty();
    }

    public static boolean isEmptyString(String val) {
        return isEmpty(val);
    }

    /**
     * True only for integer text within int range, which ResultSet.getInt can read; false for null.
     */
    public static boolean isNumeric(String val) {
        if (val == null) {
            return false;
        }
        try {
            Integer.parseInt(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}

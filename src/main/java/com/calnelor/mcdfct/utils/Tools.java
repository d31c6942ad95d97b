package com.calnelor.mcdfct.utils;

public class Tools {

    /**
     * True for null, an empty string or one of blanks only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean notEmpty(String str) {
        return !isEmpty(str);
    }
}

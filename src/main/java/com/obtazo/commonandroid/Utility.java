/*
 * A static null test: true only when the argument is null.
 */
package com.obtazo.commonandroid;

public class Utility {
    public static boolean isNull(Object object) {
        return null == object;
    }
}

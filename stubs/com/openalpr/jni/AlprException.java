// Stand-in for the plate engine's Java binding: the engine's error.
package com.openalpr.jni;

public class AlprException extends Exception {
    public AlprException(String message) {
        super(message);
    }
}

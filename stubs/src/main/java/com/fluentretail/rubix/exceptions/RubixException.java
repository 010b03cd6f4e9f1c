// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.exceptions;

public class RubixException extends RuntimeException {
    public RubixException(int code, String message) {
        super(code + ": " + message);
    }
}

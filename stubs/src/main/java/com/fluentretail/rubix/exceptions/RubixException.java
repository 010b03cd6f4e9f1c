// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.exceptions;

import lombok.Getter;

@Getter
public class RubixException extends RuntimeException {
    private final int code;

    public RubixException(int code, String message) {
        super(message);
        this.code = code;
    }
}

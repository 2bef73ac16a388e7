/*
 * Unchecked exception that carries a description and the underlying cause, passing both to
 * RuntimeException.
 */
package com.cytevel.util;

public class CytevelRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6024353016820994427L;

    public CytevelRuntimeException(String desc, Throwable reason) {
        super(desc, reason);
    }
}

package com.calnelor.mcdfct.exception;

/**
 * Unchecked exception that carries a message and its cause, thrown when a bean cannot be built.
 */
public class RRException extends RuntimeException {

    public RRException(String msg, Throwable e) {
        super(msg, e);
    }
}

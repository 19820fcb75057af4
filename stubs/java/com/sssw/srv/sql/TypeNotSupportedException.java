/*
 * Stand-in for the SilverStream API: thrown when a column type has no SQL spelling.
 */
package com.sssw.srv.sql;

public class TypeNotSupportedException extends Exception {

    public TypeNotSupportedException(String message) {
        super(message);
    }
}

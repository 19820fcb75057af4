/*
 * Stand-in for the SilverStream API: thrown when metadata lacks or misstates what a statement needs.
 */
package com.sssw.rt.util;

public class MalformedMetaDataException extends Exception {

    public MalformedMetaDataException(String message) {
        super(message);
    }
}

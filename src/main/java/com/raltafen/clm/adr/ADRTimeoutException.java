/*
 * Distinct ADRException subtype whose constructor passes its message and string arguments straight
 * through.
 */
package com.raltafen.clm.adr;

public class ADRTimeoutException extends ADRException {

    public ADRTimeoutException(String message,String ... args) {
        super(message,args);
    }
}

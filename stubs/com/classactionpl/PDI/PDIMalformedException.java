/*
 * Stand-in for com.classactionpl.PDI.PDIMalformedException of the outside iCalendar parser
 * library (not served by any registry). Written for this project: only what its calendar code uses.
 */
package com.classactionpl.PDI;

/**
 * Thrown when iCalendar text or a value in it is malformed. Unchecked: callers let it pass as a
 * RuntimeException.
 */
public class PDIMalformedException extends RuntimeException {
    /** Creates the exception with its message. */
    public PDIMalformedException(String msg) {
        super(msg);
    }
}

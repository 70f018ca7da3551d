/*
 * Checked failure of a WASP start; Context.getInstance rethrows it wrapped as an unchecked
 * exception.
 */
package org.garnetor.wasp;

/**
 * Failure while WASP is initialising.
 */
public class WaspInternalException extends Exception
{
    public WaspInternalException(String message)
    {
        super(message);
    }

    public WaspInternalException(Throwable cause)
    {
        // A null cause leaves the message null.
        super(cause == null ? null : cause.toString(), cause);
    }
}

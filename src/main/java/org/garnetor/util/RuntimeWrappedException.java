package org.garnetor.util;

/**
 * Unchecked wrapper of a checked exception or error; getRootException gives the wrapped one,
 * or this exception itself when nothing is wrapped.
 */
public class RuntimeWrappedException extends RuntimeException
{
    private Throwable root;

    public RuntimeWrappedException(String message)
    {
        // Without a root, getRootException returns this exception.
        super(message);
    }

    public RuntimeWrappedException(Throwable root)
    {
        // The message is the root's toString; a null root leaves message and cause null.
        super(root == null ? null : root.toString(), root);
        this.root = root;
    }

    public RuntimeWrappedException(String message, Throwable root)
    {
        super(message, root);
        this.root = root;
    }

    public Throwable getRootException()
    {
        return root == null ? this : root;
    }
}

package org.ixretia.wasp.soap;

/**
 * Told once the input of a message in auto-close mode has been consumed or closed.
 */
public interface AutoCloseListener
{
    /**
     * Called once the input has been consumed or closed; the message input should not be read
     * after this.
     */
    public void close();
}

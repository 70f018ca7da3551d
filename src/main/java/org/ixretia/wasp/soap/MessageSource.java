package org.ixretia.wasp.soap;

/**
 * The source of one incoming message, over a transport InputMessage.
 */
public interface MessageSource
{
}

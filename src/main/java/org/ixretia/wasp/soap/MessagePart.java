package org.ixretia.wasp.soap;

/**
 * A message part which stores the raw data of an AttachmentPart.
 */
public interface MessagePart
{
}

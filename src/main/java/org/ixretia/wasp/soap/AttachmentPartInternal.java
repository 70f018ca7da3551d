package org.ixretia.wasp.soap;

/**
 * Internal interface for access to the data from 
 * the AttachmentPart objects provided by the saaj implementation.
 *
 * @horse.skip
 */
public interface AttachmentPartInternal {
    
    /**
     * This method returns the message part which stores the
     * attachment object.
     * @return message part which stores the AttachmentPart raw data
     */
    public MessagePart getMessagePart();
}

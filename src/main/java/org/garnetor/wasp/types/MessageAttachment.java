package org.garnetor.wasp.types;

import java.io.InputStream;

/**
 * Data sent as a MIME part of a message, with its content type, id and location; each may be
 * null, and a null header is left out of the part.
 */
public class MessageAttachment
{
    /**
     * The stream is kept as given and not read here, so whoever reads it first consumes it.
     */
    private InputStream data;
    private String contentType;
    private String contentId;
    private String contentLocation;

    /**
     * Any argument may be null; a null header is left out of the part.
     */
    public MessageAttachment(InputStream data, String contentType, String contentId, String contentLocation)
    {
        this.data = data;
        this.contentType = contentType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    public InputStream getData()
    {
        return data;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getContentId()
    {
        return contentId;
    }

    public String getContentLocation()
    {
        return contentLocation;
    }
}

package com.garnetor.soap;

import java.util.Arrays;

import javax.xml.namespace.QName;

/**
 * A message carries mustUnderstand headers that no handler of the chain understands; they are
 * its cause headers.
 */
public class MustUnderstandException extends Exception
{
    private QName[] causeHeaders;

    public MustUnderstandException(QName[] causeHeaders)
    {
        // A null array makes Arrays.asList throw NullPointerException here.
        super("No handler found for must understand header: " + Arrays.asList(causeHeaders));
        this.causeHeaders = causeHeaders;
    }

    public QName[] getCauseHeaders()
    {
        // The array itself is returned, so a caller's changes show in it.
        return causeHeaders;
    }
}

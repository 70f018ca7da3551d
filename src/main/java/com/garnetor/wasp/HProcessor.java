package com.garnetor.wasp;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;

/**
 * Reads its header from input messages and writes it into output messages.
 */
public interface HProcessor
{
    /**
     * Each of these methods throws HeaderProcessingException when its header cannot be read or
     * written.
     */
    public void processInput(Message msg) throws HeaderProcessingException;

    public void processOutput(Message msg) throws HeaderProcessingException;

    public void processInputFault(Message msg) throws HeaderProcessingException;

    public void processOutputFault(Message msg) throws HeaderProcessingException;

    /**
     * Whether the last output call added the header.
     */
    public boolean wasHeaderCreated();
}

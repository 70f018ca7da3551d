package org.ixretia.wasp.webservice;

import org.garnetor.xmlrpc.Message;

/**
 * A service that processes the request message through the xmlrpc Message view.
 */
public interface XMLService
{
    public void process(Message msg) throws Exception;
}

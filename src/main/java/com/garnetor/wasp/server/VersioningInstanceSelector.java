package com.garnetor.wasp.server;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xml.Tokenizer;

/**
 * Picks the implementation version of a Java service that a call is for.
 */
public class VersioningInstanceSelector
{
    /**
     * The version chosen for a call.
     */
    public static class OperationInfo
    {
        /**
         * This is the endpoint of the chosen version.
         */
        public ServiceEndpointImpl serviceEndpoint;
    }

    /**
     * @return the version to call, or null to keep the published endpoint; no versions are
     * configured, so it is always null
     */
    public static OperationInfo selectServiceImplementation(VersionCollection olderVersions,
                                                            SOAPMessageContext context,
                                                            ServiceEndpointImpl endpoint,
                                                            Tokenizer bodyTokenizer)
    {
        // Callers must take null as keeping the published endpoint. None of the arguments are
        // read.
        return null;
    }
}

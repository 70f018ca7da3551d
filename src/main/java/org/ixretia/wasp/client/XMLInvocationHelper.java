/*
 * Static facade whose methods each pass straight through to XMLInvocationHelperImpl with the same
 * arguments. It covers synchronous calls, send, and asynchronous begin and end calls on SOAP
 * messages through a ServiceClient.
 */
package org.ixretia.wasp.client;

import com.ixretia.wasp.client.XMLInvocationHelperImpl;

import java.rmi.RemoteException;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 *  A helper for invocation of XML serialized services.
 */
public abstract class XMLInvocationHelper {
    public static SOAPMessage call(final SOAPMessage message, final ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.call(message, serviceClient, setupContexts);
    }

    /**
     * Returns no message and, unlike call, declares only RemoteException.
     */
    public static void send(final SOAPMessage message, final ServiceClient serviceClient) throws RemoteException {
        XMLInvocationHelperImpl.send(message, serviceClient);
    }

    /**
     * The returned AsyncConversation is what either endCall overload takes back to obtain the
     * response message.
     */
    public static AsyncConversation beginCall(final SOAPMessage message, final ServiceClient serviceClient) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.beginCall(message, serviceClient);
    }

    public static SOAPMessage endCall(AsyncConversation asyncResult, final ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.endCall(asyncResult, serviceClient, setupContexts);
    }

    /**
     * Same as the overload above, but without a ServiceClient argument.
     */
    public static SOAPMessage endCall(AsyncConversation asyncResult, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.endCall(asyncResult, setupContexts);
    }

    /**
     * Maps to destroy on the implementation, not to a method named close.
     */
    public static void close() {
        XMLInvocationHelperImpl.destroy();
    }
}

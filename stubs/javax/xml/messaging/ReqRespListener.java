/*
 * Stand-in for the JAXM interface javax.xml.messaging.ReqRespListener: no package registry serves
 * JAXM, so this file gives the one method the runtime calls. It is not the JAXM API itself.
 */
package javax.xml.messaging;

import javax.xml.soap.SOAPMessage;

public interface ReqRespListener
{
    public SOAPMessage onMessage(SOAPMessage message);
}

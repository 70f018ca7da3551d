package org.ixretia.wasp.webservice;

/**
 * Notified when some change in a service client's state occurs.
 */
public interface ServiceClientListener
{
}

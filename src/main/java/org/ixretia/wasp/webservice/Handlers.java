package org.ixretia.wasp.webservice;

/**
 * The handler manager of a service client.
 */
public interface Handlers
{
}

package org.ixretia.wasp.webservice;

/**
 * The transport interceptors of a service client.
 */
public interface Interceptors
{
}

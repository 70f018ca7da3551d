package org.ixretia.wasp.webservice;

/**
 * The attributes of a service client.
 */
public interface Attributes
{
}

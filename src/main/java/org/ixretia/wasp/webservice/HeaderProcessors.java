package org.ixretia.wasp.webservice;

/**
 * Registration of the header processors of a service client.
 */
public interface HeaderProcessors
{
}

package org.ixretia.wasp.webservice;

/**
 * Marks what has processing chains: interceptors, handlers and header processors.
 */
public interface Processing
{
}

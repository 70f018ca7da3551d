package org.ixretia.wasp.webservice;

/**
 * The per-thread state of WASP calls; the implementation is registered as
 * "org.ixretia.wasp.webservice.ICurrent".
 */
public interface ICurrent
{
}

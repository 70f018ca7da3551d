package org.ixretia.wasp.rpc;

import javax.xml.rpc.Call;

/**
 * A JAX-RPC Call bound to a service client: ServiceClient.createCall() gives one.
 */
public interface WaspCall extends Call
{
}

package org.ixretia.wasp.dd;

/** Deployment descriptor part: a fault serialization entry. Declaration only. */
public interface FaultSerialization {
}

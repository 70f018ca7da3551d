package org.ixretia.wasp.dd;

/** Deployment descriptor part: a transport entry. Declaration only. */
public interface Transport {
}

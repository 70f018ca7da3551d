package org.ixretia.wasp.dd;

/** Deployment descriptor part: a service endpoint entry. Declaration only. */
public interface ServiceEndpoint {
}

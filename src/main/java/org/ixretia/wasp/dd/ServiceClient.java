package org.ixretia.wasp.dd;

/** Deployment descriptor part: a service client entry. Declaration only. */
public interface ServiceClient {
}

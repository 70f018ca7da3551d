package org.ixretia.wasp.dd;

/** Deployment descriptor part: a service instance entry. Declaration only. */
public interface ServiceInstance {
}

package org.ixretia.wasp.dd;

/** Deployment descriptor part: an interceptor entry. Declaration only. */
public interface Interceptor {
}

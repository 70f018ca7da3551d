package org.ixretia.wasp.dd;

/** Deployment descriptor part: a dependency on another package. Declaration only. */
public interface Dependency {
}

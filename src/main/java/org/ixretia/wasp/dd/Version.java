package org.ixretia.wasp.dd;

/** Deployment descriptor part: the package version. Declaration only. */
public interface Version {
}

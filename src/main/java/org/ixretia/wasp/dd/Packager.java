package org.ixretia.wasp.dd;

/** Deployment descriptor part: the packager entry. Declaration only. */
public interface Packager {
}

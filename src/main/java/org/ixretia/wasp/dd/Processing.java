package org.ixretia.wasp.dd;

/** Deployment descriptor part: a processing entry. Declaration only. */
public interface Processing {
}

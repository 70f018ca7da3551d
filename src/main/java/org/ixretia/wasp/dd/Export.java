package org.ixretia.wasp.dd;

/** Deployment descriptor part: an export entry. Declaration only. */
public interface Export {
}

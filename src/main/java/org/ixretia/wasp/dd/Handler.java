package org.ixretia.wasp.dd;

/** Deployment descriptor part: a handler entry. Declaration only. */
public interface Handler {
}

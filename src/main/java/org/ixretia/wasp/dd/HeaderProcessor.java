package org.ixretia.wasp.dd;

/** Deployment descriptor part: a header processor entry. Declaration only. */
public interface HeaderProcessor {
}

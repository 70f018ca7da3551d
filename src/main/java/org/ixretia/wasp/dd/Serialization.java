package org.ixretia.wasp.dd;

/** Deployment descriptor part: a serialization entry. Declaration only. */
public interface Serialization {
}

package org.ixretia.wasp.dd;

/** Deployment descriptor part: a type mapping entry. Declaration only. */
public interface TypeMapping {
}

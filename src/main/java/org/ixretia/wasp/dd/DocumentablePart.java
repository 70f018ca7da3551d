package org.ixretia.wasp.dd;

/** Deployment descriptor part: a part that carries documentation. Declaration only. */
public interface DocumentablePart {
}

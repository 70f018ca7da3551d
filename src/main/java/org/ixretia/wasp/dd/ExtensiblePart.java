package org.ixretia.wasp.dd;

/** Deployment descriptor part: a part that carries extensions. Declaration only. */
public interface ExtensiblePart {
}

package org.ixretia.wasp.dd;

/** Deployment descriptor part: a part that carries configuration. Declaration only. */
public interface ConfigurablePart {
}

package org.ixretia.wasp.dd;

/** Deployment descriptor part: a listener entry. Declaration only. */
public interface Listener {
}

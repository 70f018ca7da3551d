package org.ixretia.wasp.dd;

/** Deployment descriptor part: a module entry. Declaration only. */
public interface Module {
}

package org.ixretia.wasp.dd;

/** Deployment descriptor: thrown when a name being added is already present. Declaration only. */
public class DuplicatedNameException extends Exception {
}

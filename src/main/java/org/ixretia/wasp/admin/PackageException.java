package org.ixretia.wasp.admin;

/** Package repository: thrown when a package operation fails. Declaration only. */
public class PackageException extends Exception {
}

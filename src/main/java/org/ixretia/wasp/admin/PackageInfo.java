package org.ixretia.wasp.admin;

/** Package repository: information about an installed package. Declaration only. */
public interface PackageInfo {
}

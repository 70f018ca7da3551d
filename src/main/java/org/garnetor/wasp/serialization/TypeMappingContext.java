package org.garnetor.wasp.serialization;

/** Serialization: the SOAP encoding type mapper context. Declaration only. */
public interface TypeMappingContext {
}

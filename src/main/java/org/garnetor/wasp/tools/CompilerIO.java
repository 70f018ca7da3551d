package org.garnetor.wasp.tools;

/** Tools: the output used by the compilers for their messages. Declaration only. */
public interface CompilerIO {
}

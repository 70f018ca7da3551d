package org.garnetor.xmlrpc.header;

/** XML-RPC header: a header schema. Declaration only. */
public interface Schema {
}

package org.garnetor.xmlrpc.header;

/** XML-RPC header: a header entry. Declaration only. */
public interface Header {
}

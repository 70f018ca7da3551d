/*
 * SOAP envelope namespace URIs for versions 1.1 and 1.2, shared as interface constants.
 */
package com.garnetor;

/**
 * Namespace URIs the runtime writes.
 */
public interface Namespaces
{
    public static final String SOAP11_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String SOAP12_ENV_NS = "http://www.w3.org/2003/05/soap-envelope";
}

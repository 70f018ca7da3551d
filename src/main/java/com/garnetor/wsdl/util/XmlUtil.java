/*
 * Holds only constants: the namespace of the WSDL HTTP binding and the qualified names of its
 * urlEncoded and urlReplacement elements.
 */
package com.garnetor.wsdl.util;

import javax.xml.namespace.QName;

/**
 * Markers of the WSDL 1.1 HTTP binding.
 */
public class XmlUtil
{
    public static final String WSDL_HTTP_NS = "http://schemas.xmlsoap.org/wsdl/http/";

    public static final QName HTTPURLENCODED_QNAME = new QName(WSDL_HTTP_NS, "urlEncoded");

    public static final QName HTTPURLREPLACEMENT_QNAME = new QName(WSDL_HTTP_NS, "urlReplacement");
}

package com.garnetor.wasp.interrefs;

import javax.xml.namespace.QName;

/**
 * Names of interface references.
 */
public class Interrefs
{
    public static final String IREF_NAMESPACE = "http://garnetor.com/interface";

    /** The generic schema type of an interface reference. */
    public static final QName IREF_TYPE_QNAME = new QName(IREF_NAMESPACE, "InterfaceReference");
}

package com.garnetor.wasp;

import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.Iterator;

import javax.wsdl.Definition;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;

import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/**
 * The XML schemas in the types section of a WSDL definition, checked by reading them with
 * SchemaParserImpl.
 */
public class WSDLSchemas
{
    /**
     * @throws SchemaException when a schema is malformed or refers to a type it does not define
     */
    public WSDLSchemas(Definition def) throws SchemaException
    {
        SchemaParserImpl parser = new SchemaParserImpl(false);
        // A definition without a types section has nothing to check.
        if (def.getTypes() == null) {
            return;
        }
        for (Iterator i = def.getTypes().getExtensibilityElements().iterator(); i.hasNext();) {
            Object o = i.next();
            // A schema may be held either as Schema or as an unknown extensibility element; any
            // other element is skipped.
            Element e = (o instanceof Schema) ? ((Schema)o).getElement()
                : (o instanceof UnknownExtensibilityElement) ? ((UnknownExtensibilityElement)o).getElement() : null;
            if (e != null) {
                parser.parse(e);
            }
        }
    }
}

/*
 * Parses a named top-level complexType. It builds the type's QName from the schema's target
 * namespace and the element's name attribute. If that name is already defined, it logs an error
 * and returns the existing type without parsing again. Otherwise it obtains the Type from the
 * parser and fills it through ComplexTypeParser as a top-level type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class TopLevelComplexTypeParser {

    private final static Category cat = Category.getCategory(
            "com.garnetor.cml.schema.parser.TopLevelComplexTypeParser");

    public static Type parse(Element el, SchemaParserImpl parser,
            SchemaParserParams params) throws SchemaException {
                
        final String targetNamespace = params.targetNamespace;
        final String localName = ElementHelper.getAttributeNS(el, null, "name");
    
        final QName name = new QName(targetNamespace, localName);
        // A duplicate name is not an error: the first definition wins and is returned unchanged.
        if (parser.isDefinedType(name)) {
            final Type type = parser.getSchemaType(name, false);
            cat.error("Duplicated definition of " + type);
            return type;
        }
        
        final Type returnedType = parser.getSchemaType(name, true);
            ComplexTypeParser.parse(returnedType, el, parser, params, true);

        return returnedType;
        
    }


}

/*
 * Turns a simpleType DOM element into a Type and writes a Type back out as XML Schema tokens.
 * parse first marks the type as kind 16. It then hands the single restriction, list or union child
 * to its sub-parser, which may change the kind: restriction sets 20 when it finds enumerations,
 * and union sets 18. Facets, the Java type and prefix mappings are filled in last. write chooses
 * the output shape from the ref or the kind, and recurses for anonymous base types and union
 * members. It adds every namespace it refers to into the caller's importedNamespaces set, and it
 * closes every element it opens with a matching leave.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses SimpleType element.
 * If possible, then delegate parsing to the <code>SimpleTypeRestrictionParser</code>,
 * <code>SimpleTypeListParser</code> or <code>SimpleTypeUnionParser</code>.<br>
 */
public class SimpleTypeParser {

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser,
                             SchemaParserParams params, boolean topLevel)
            throws SchemaException {
        final String nsURI = el.getNamespaceURI();
        // Set before delegating, so a simpleType with none of the three children keeps kind 16,
        // while the union and restriction sub-parsers can overwrite it.
        parseInto.setKind((short) 16);

        // parse restriction,list or union
        Element restriction = ElementHelper.getChildElementByTagName(el, nsURI, "restriction");
        Element list = ElementHelper.getChildElementByTagName(el, nsURI, "list");
        Element union = ElementHelper.getChildElementByTagName(el, nsURI, "union");
        // Counts the children that are present. Restriction plus list gives 2 > 1 and throws with
        // the element path. Zero children is allowed and skips all three sub-parsers.
        if ((restriction != null ? 1 : 0) + (list != null ? 1 : 0) + (union != null ? 1 : 0) > 1)
            throw new SchemaException("Only one of (restriction|list|union) allowed in " + ElementHelper.getFullPath(el));

        if (restriction != null)
            SimpleTypeRestrictionParser.parse(parseInto, restriction, parser, params);

        if (list != null)
            SimpleTypeListParser.parse(parseInto, list, parser, params);

        if (union != null)
            SimpleTypeUnionParser.parse(parseInto, union, parser, params);

        // Facets are read here from the simpleType element itself. The restriction sub-parser
        // separately reads the facets on its own restriction element.
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        Helper.fillJavaType(el, parseInto, parser);

        // Register namespaces
        if (topLevel)
            parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        else
            parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));

    }


    /**
     * importedNamespaces is an output parameter: after the call it holds the namespace of the
     * type's name, of any reference, of its base types and of its union members.
     */
    public static void write(TokenWriter writer, Type type, Set importedNamespaces)
        throws IOException, SchemaException {
        // Process anonymous and top level types -->
        // possibility of referenced data type (ref=) or extension to simple type
        // <simpleContent>
        final QName name = type.getName();
        final Type referenced = (Type) type.getReferencedConstruct();

        // Anonymous types have no name, so they add no namespace and get no name attribute below.
        if (name != null)
            importedNamespaces.add(name.getNamespaceURI());

        // if there is a reference (ref= attribute), write a simpleType carrying the reference
        if (referenced != null) {
            writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
            Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
            Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
            importedNamespaces.add(referenced.getName().getNamespaceURI());
            writer.leave();
        } else
            switch (type.getKind()) {
                // Kinds 16 and 20 produce the same output: a simpleType containing a restriction
                // of the base type.
                case 16:
                case 20:
                    {
                        // Simple or enumeration type, written as a restriction of its base type
                        writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                        Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                        if (name != null)
                            writer.writeAttribute(null, "name", name.getLocalPart());
                        writeJavaMapping(writer,type);

                        // Without a base type, only the simpleType with its annotation is written,
                        // and no restriction element.
                        if (type.getBaseType() != null) {
                            writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
                            // find base type
                            QName baseName = type.getBaseType().getName();
                            // A named base becomes the base attribute. An unnamed (inline) base is
                            // written by recursion as a nested simpleType inside the restriction,
                            // mirroring how parse accepts an inline simpleType.
                            if (baseName != null) {
                                Helper.writeQNameAttribute(writer, null, "base", baseName);
                                importedNamespaces.add(baseName.getNamespaceURI());
                            } else
                                write(writer, type.getBaseType(), importedNamespaces);

                            // Facets go inside the restriction, after the base has been written.
                            if (type.getExtension("SimpleTypeFacetsExtension") != null) {
                                Facet[] facets = (Facet[]) ((SimpleTypeFacetsExtension) type.getExtension("SimpleTypeFacetsExtension")).getFacets().toArray(new Facet[0]);
                                Helper.writeFacets(writer, facets);
                            }
                            writer.leave();
                        }
                        writer.leave();
                    }
                    break;

                case 17:
                    writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                    Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                    if (name != null)
                        writer.writeAttribute(null, "name", name.getLocalPart());
                    writeJavaMapping(writer,type);
                    // The list body is written by the list parser between the Java mapping
                    // annotation and the closing leave.
                    SimpleTypeListParser.write(writer, type, importedNamespaces);
                    writer.leave();
                    break;

                case 18: {
                        writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                        Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                        if (name != null)
                            writer.writeAttribute(null, "name", name.getLocalPart());
                        writeJavaMapping(writer,type);

                        writer.enter("http://www.w3.org/2001/XMLSchema", "union");
                        // The union extension is read without a null check. The union parser
                        // always stores one, even when it holds only the fallback member type.
                        SimpleTypeUnionExtension exts = (SimpleTypeUnionExtension) type.getExtension("SimpleTypeUnionExtension");
                        Type[] attribTypes = exts.getAttribUnionTypes();
                        Type[] elemTypes = exts.getElemUnionTypes();
                        // Named members are joined into a single memberTypes value of prefix:local
                        // tokens. For example, two members whose namespace is bound to "xs" give
                        // "xs:string xs:int ", and the trailing space is trimmed before writing.
                        // Each prefix comes from the writer's current bindings.
                        if (attribTypes != null) {
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < attribTypes.length; i++) {
                                final QName qname = attribTypes[i].getName();
                                final String prefix = writer.getPrefixForNamespace(qname.getNamespaceURI());
                                sb.append(prefix + ":" + qname.getLocalPart() + " ");
                                importedNamespaces.add(qname.getNamespaceURI());
                            }
                            sb.setLength(sb.length()-1);
                            writer.writeAttribute(null, "memberTypes", sb.toString());
                        }
                        // Inline members are written as nested child types of the union, after the
                        // memberTypes attribute.
                        if (elemTypes != null)
                            for (int i = 0; i < elemTypes.length; i++)
                                TypeParser.write(writer, elemTypes[i], importedNamespaces, false);
                        // Closes the union element, then the simpleType element.
                        writer.leave();
                        writer.leave();
                    }
                    break;
                // Kind 19 is written as a complexType whose simpleContent restricts or extends the
                // base type.
                case 19: // restrict complex type
                    {
                        writer.enter("http://www.w3.org/2001/XMLSchema", "complexType");
                        Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);

                        if (name != null)
                            writer.writeAttribute(null, "name", name.getLocalPart());
                        writeJavaMapping(writer,type);

                        writer.enter("http://www.w3.org/2001/XMLSchema", "simpleContent");
                        Type baseType = type.getBaseType();
                        boolean isExtension = false;
                        if (baseType != null) {
                            // isInheritedByRestriction chooses between a restriction and an
                            // extension wrapper. Only the restriction form can carry facets, as
                            // checked below.
                            if (type.isInheritedByRestriction())
                                writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
                            else {
                                isExtension = true;
                                writer.enter("http://www.w3.org/2001/XMLSchema", "extension");
                            }

                            Helper.writeQNameAttribute(writer, null, "base", baseType.getName());
                            importedNamespaces.add(baseType.getName().getNamespaceURI());

                            if (type.getKind() == 19) {
                                if (!isExtension && type.getExtension("SimpleTypeFacetsExtension") != null) {
                                    Facet[] facets = (Facet[]) ((SimpleTypeFacetsExtension) type.getExtension("SimpleTypeFacetsExtension")).getFacets().toArray(new Facet[0]);
                                    Helper.writeFacets(writer, facets);
                                }
                                // Attributes and attribute groups go after any facets, inside the
                                // restriction or extension element.
                                AttributeParser.write(writer, type.getAttributes(), importedNamespaces);
                                AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);
                                writer.leave();
                            }
                        }
                        // Closes simpleContent, then complexType. When there is no base type,
                        // simpleContent is left empty.
                        writer.leave();
                        writer.leave();
                    }
                    break;
                // Any other kind throws, so callers may pass only types of kinds 16 to 20 or
                // referencing types.
                default:
                    throw new SchemaException("Unsupported writing of " + type.toIndentedString());
            }
    }

    /**
       add a &lt;xsd:annotation&gt; part that contains Ixretia
       specific java type mapping.
    */
    private static void writeJavaMapping(TokenWriter writer, Type type)
        throws IllegalStateException, IOException {
        // The annotation element is written on every call, so a type without a Java type name
        // still gets an empty annotation.
        writer.enter("http://www.w3.org/2001/XMLSchema", "annotation");
        String javatype = type.getJavaTypeName();
        // The Java type name goes in appinfo as a java-type element in the mapping namespace, with
        // the name in its name attribute.
        if (javatype != null) {
            writer.enter("http://www.w3.org/2001/XMLSchema", "appinfo");
            writer.enter("http://ixretia.com/mapping/", "java-type");
            writer.writeAttribute(null,"name",javatype);
            writer.leave();
            writer.leave();
        }
        writer.leave();
    }
}

package com.garnetor.xml.schema;

import com.garnetor.util.ElementHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Makes Facet objects from the facet elements of a restriction.
 */
public class FacetFactory {

    private static final Set FACETS = new HashSet(Arrays.asList(new String[] {
        "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
        "maxInclusive", "maxExclusive", "minInclusive", "minExclusive", "totalDigits", "fractionDigits"
    }));

    /** Facets whose value is a non-negative integer. */
    private static final Set COUNT_FACETS = new HashSet(Arrays.asList(new String[] {
        "length", "minLength", "maxLength", "totalDigits", "fractionDigits"
    }));

    /**
     * @return true when localName is one of the XML Schema constraining facets
     */
    public static boolean isFacetSupported(String localName) {
        return FACETS.contains(localName);
    }

    /**
     * Reads the facet element: its value, fixed and, for an enumeration, the mapping attribute
     * java-field.
     *
     * @param forType the restricted type, named in error messages
     * @throws SchemaException when the value is missing or not valid for the facet
     */
    public static Facet getFacetFor(Type forType, Element facetElement) throws SchemaException {
        String name = facetElement.getLocalName();
        String value = ElementHelper.getAttributeNS(facetElement, null, "value");

        if (value == null) {
            throw new SchemaException("Attribute <value> must be present on " + ElementHelper.getFullPath(facetElement));
        }

        // Count facets take a non-negative int after trimming. " 3 " is kept as "3"; "-1", "x" and
        // "2147483648", which overflows int, are rejected.
        if (COUNT_FACETS.contains(name)) {
            boolean valid;
            try {
                valid = Integer.parseInt(value.trim()) >= 0;
            } catch (NumberFormatException e) {
                valid = false;
            }
            if (!valid) {
                throw new SchemaException("Facet " + name + " of " + forType + " needs a non-negative integer, not '" + value + "', in " + ElementHelper.getFullPath(facetElement));
            }
            value = value.trim();
        } else if ("whiteSpace".equals(name)) {
            // whiteSpace is trimmed too. Other facets such as pattern and enumeration keep their
            // value as written, since spaces there are significant.
            value = value.trim();
            if (!"preserve".equals(value) && !"replace".equals(value) && !"collapse".equals(value)) {
                throw new SchemaException("Facet whiteSpace of " + forType + " must be preserve, replace or collapse, not '" + value + "', in " + ElementHelper.getFullPath(facetElement));
            }
        }

        String fixed = ElementHelper.getAttributeNS(facetElement, null, "fixed");

        // fixed is an XML Schema boolean: only "true" or "1" set it, and absent or any other value
        // means not fixed.
        Facet facet = new Facet(name, value, "true".equals(fixed) || "1".equals(fixed));

        if ("enumeration".equals(name)) {
            facet.setJavaName(ElementHelper.getAttributeNS(facetElement, "http://ixretia.com/mapping/", "java-field"));
        }

        return facet;
    }
}

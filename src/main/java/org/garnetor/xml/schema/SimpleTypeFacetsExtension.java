package org.garnetor.xml.schema;

import java.util.Set;

/**
 * The facets (Facet objects) of a restriction.
 */
public class SimpleTypeFacetsExtension {

    private Set facets;

    public SimpleTypeFacetsExtension(Set facets) {
        // The set is stored as given, not copied, so changes to it show through getFacets.
        this.facets = facets;
    }

    public Set getFacets() {
        return facets;
    }
}

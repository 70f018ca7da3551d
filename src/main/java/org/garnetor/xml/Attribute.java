package org.garnetor.xml;

/**
 * One attribute of an element start token.
 */
public class Attribute {

    /**
     * Namespace URI of the attribute, "" or null when unqualified.
     */
    public String uri;

    public String localName;

    public String value;

    /**
     * The fields are public and filled in afterwards.
     */
    public Attribute() {
    }

    public Attribute(String uri, String localName, String value) {
        this.uri = uri;
        this.localName = localName;
        this.value = value;
    }

    public String toString() {
        // E.g. {urn:x}a="1", or a="1" when uri is null or empty.
        return (uri == null || uri.length() == 0 ? "" : "{" + uri + "}") + localName + "=\"" + value + "\"";
    }
}

package org.garnetor.xml;

/**
 * Snapshot of one tokenizer event, filled by Tokenizer.readToken. type is the tokenizer state;
 * for an element start attArr holds its attributes, of which the first attEnd are valid.
 */
public class Token {

    public byte type;

    public String uri;

    public String localName;

    public Attribute[] attArr;

    public int attEnd;

    public void clear() {
        // 0 is the initial state, as before the first next().
        type = 0;
        uri = null;
        localName = null;
        attArr = null;
        attEnd = 0;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespace() {
        return uri;
    }

    /**
     * Copies this token into target. The attributes are copied too, so later changes of this
     * token do not reach the target.
     */
    public void writeTo(Token target) {
        target.type = type;
        target.uri = uri;
        target.localName = localName;
        target.attEnd = attEnd;
        if (attArr == null) {
            target.attArr = null;
        } else {
            // The copy keeps the source's length; slots from attEnd on stay null.
            Attribute[] copy = new Attribute[attArr.length];
            // Only the first attEnd attributes are valid, so only they are copied, each as a new
            // Attribute.
            for (int i = 0; i < attEnd; i++) {
                Attribute a = attArr[i];
                if (a != null) {
                    copy[i] = new Attribute(a.uri, a.localName, a.value);
                }
            }
            target.attArr = copy;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A state outside typeNames, e.g. a negative byte, is shown as its number.
        sb.append(type >= 0 && type < Tokenizer.typeNames.length ? Tokenizer.typeNames[type] : String.valueOf(type));
        if (localName != null) {
            sb.append(' ');
            if (uri != null && uri.length() > 0) sb.append('{').append(uri).append('}');
            sb.append(localName);
        }
        for (int i = 0; i < attEnd; i++) {
            sb.append(' ').append(attArr[i]);
        }
        return sb.toString();
    }
}

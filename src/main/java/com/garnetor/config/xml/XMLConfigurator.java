/*
 * Turns XML files into configuration objects. The constructor parses the main file and any
 * includes into one ordered list of ConfigNode entries, getEntries picks entries by element local
 * name, and setDefaults fills gaps in one entry from another entry's element. Each ConfigNode
 * wraps one DOM element and, through a proxy from narrow, answers a config interface's getters by
 * reading attributes or child text, converting it or wrapping nested elements. Its setters edit
 * the element and fire bean change events. Reads and writes on one parsed file lock on its
 * Document, which all nodes of that file share.
 */
package com.garnetor.config.xml;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the configuration from XML files: "wasp.config.location" (conf/clientconf.xml), then
 * each file of the comma list "wasp.config.include"; relative paths are taken under
 * "wasp.location". The element children of each file's root are the top entries. A property of
 * an entry is its attribute, or the text of its child element, of that name; a nested config
 * is a child element, and an array of them the child elements named by the property without
 * its plural 's'.
 */
public class XMLConfigurator extends Configurator
{
    /**
     * Holds one ConfigNode per top element of every file read, in read order: the main file first,
     * then the includes in list order. Several entries may share a name, and getEntries returns
     * all of them.
     */
    private List entries = new ArrayList();

    /**
     * A missing or unparsable main file makes the constructor throw before any include is read.
     * Include " a.xml, ,b.xml" reads a.xml then b.xml; the blank token is skipped.
     */
    public XMLConfigurator() throws Exception
    {
        String location = System.getProperty("wasp.location", ".");
        read(location, System.getProperty("wasp.config.location", "conf/clientconf.xml"));
        String include = System.getProperty("wasp.config.include");
        if (include != null) {
            for (StringTokenizer st = new StringTokenizer(include, ","); st.hasMoreTokens();) {
                String path = st.nextToken().trim();
                if (path.length() > 0) {
                    read(location, path);
                }
            }
        }
    }

    private void read(String location, String path) throws Exception
    {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(location, path);
        }
        // The URL of the resolved file becomes the reference location of every entry read from it.
        URL url = file.toURI().toURL();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness, parsed nodes carry local names, so a prefixed element such as
        // c:port matches the property "port".
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        // Only element children count, so whitespace text and comments between entries are
        // skipped.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                entries.add(new ConfigNode((Element)n, url.toString()));
            }
        }
    }

    /**
     * Matches on local name only, ignoring namespace and prefix, and gives an empty array when
     * nothing matches. The returned nodes are the stored ones, so edits made through setDefaults
     * or setters are seen by later callers.
     */
    protected Configurable[] getEntries(String name)
    {
        List result = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            ConfigNode node = (ConfigNode)entries.get(i);
            if (name.equals(localName(node.element))) {
                result.add(node);
            }
        }
        return (Configurable[])result.toArray(new Configurable[result.size()]);
    }

    /**
     * Edits c's element in place and returns c. An attribute is copied only when c has neither an
     * attribute nor a child of that name. For example, target port="81" with defaults port="80"
     * host="x" and a proxy child gains host="x" and a copy of proxy, and keeps 81. Of several
     * default children with one name, only the first is copied, because the copy then counts as
     * present.
     */
    protected Configurable setDefaults(Configurable c, Configurable defaults)
    {
        Element target = ((ConfigNode)c).element;
        Element source = ((ConfigNode)defaults).element;
        // The lock is the target's Document, the same object value and set lock on, so edits to
        // one parsed tree do not interleave.
        synchronized (target.getOwnerDocument()) {
            NamedNodeMap attrs = source.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr)attrs.item(i);
                if (((ConfigNode)c).value(attr.getName()) == null) {
                    target.setAttribute(attr.getName(), attr.getValue());
                }
            }
            for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && !target.hasAttribute(localName(n))
                    && child(target, localName(n)) == null) {
                    // importNode is needed because the defaults may come from another file's
                    // Document, and DOM refuses to append a node owned by a different document.
                    // The copy is deep, so the whole subtree comes along.
                    target.appendChild(target.getOwnerDocument().importNode(n, true));
                }
            }
        }
        return c;
    }

    /**
     * Nodes made by non-namespace DOM methods, such as attributes added by setAttribute, have no
     * local name, so the node name, prefix included, is used instead.
     */
    static String localName(Node n)
    {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Searches direct children only and returns the first element with that local name, or null.
     */
    static Element child(Element e, String name)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * One element of the configuration; narrow gives proxies of config interfaces over it.
     */
    static class ConfigNode implements Configurable, InvocationHandler
    {
        Element element;
        /**
         * The URL string of the file this element came from; nested nodes built by get inherit it.
         */
        private String referenceLocation;
        /**
         * Listeners belong to this ConfigNode. get builds a new node for every nested interface or
         * array element, so listeners added there do not hear changes made through another node
         * over the same element.
         */
        private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
        private VetoableChangeSupport vetoableSupport = new VetoableChangeSupport(this);

        ConfigNode(Element element, String referenceLocation)
        {
            this.element = element;
            this.referenceLocation = referenceLocation;
        }

        /**
         * Each call makes a new proxy, but all of them share this handler, so they share its
         * element and listeners.
         */
        public Object narrow(Class configInterface)
        {
            return Proxy.newProxyInstance(configInterface.getClassLoader(), new Class[] {configInterface}, this);
        }

        public String getName()
        {
            return value("name");
        }

        public String getReferenceLocation()
        {
            return referenceLocation;
        }

        public void addVetoableChangeListener(VetoableChangeListener listener)
        {
            vetoableSupport.addVetoableChangeListener(listener);
        }

        public void removeVetoableChangeListener(VetoableChangeListener listener)
        {
            vetoableSupport.removeVetoableChangeListener(listener);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            propertySupport.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            propertySupport.removePropertyChangeListener(listener);
        }

        /**
         * Maps getX and isX with no arguments to a read of property x, and setX with one argument
         * to a write. For example, getChunkSize reads "chunkSize" and isSecure reads "secure". Any
         * other method throws UnsupportedOperationException.
         */
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            int count = (args == null) ? 0 : args.length;
            // A proxy routes only equals, hashCode and toString from Object here; equals and
            // hashCode use proxy identity, so two proxies over the same node are not equal.
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                }
                if (name.equals("hashCode")) {
                    return Integer.valueOf(System.identityHashCode(proxy));
                }
                return toString();
            }
            if (count == 0 && name.startsWith("get")) {
                return get(property(name, 3), method.getReturnType());
            }
            if (count == 0 && name.startsWith("is")) {
                return get(property(name, 2), method.getReturnType());
            }
            if (count == 1 && name.startsWith("set")) {
                set(property(name, 3), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(method.toString());
        }

        public String toString()
        {
            // Used in the error that get raises and as the proxy's toString.
            return localName(element) + " " + getName() + " (" + referenceLocation + ")";
        }

        /**
         * Only the first character after the prefix is lowered: getURL gives "uRL".
         */
        private static String property(String methodName, int prefix)
        {
            return Character.toLowerCase(methodName.charAt(prefix)) + methodName.substring(prefix + 1);
        }

        /**
         * An attribute wins over a child element. Child text is trimmed, attribute text is not,
         * and an empty attribute gives "" rather than null.
         */
        String value(String property)
        {
            synchronized (element.getOwnerDocument()) {
                if (element.hasAttribute(property)) {
                    return element.getAttribute(property);
                }
                Element e = child(element, property);
                return (e == null) ? null : e.getTextContent().trim();
            }
        }

        /**
         * Chooses by return type. An interface array collects the matching children, giving an
         * empty array rather than null when there are none. An interface wraps the first matching
         * child, or gives null. Any other type is converted from text.
         */
        private Object get(String property, Class type)
        {
            if (type.isArray() && type.getComponentType().isInterface()) {
                // Only one trailing 's' is dropped: "handlers" looks for handler elements, and
                // "addresses" looks for addresse elements.
                String name = property.endsWith("s") ? property.substring(0, property.length() - 1) : property;
                List children = new ArrayList();
                for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                        children.add(new ConfigNode((Element)n, referenceLocation).narrow(type.getComponentType()));
                    }
                }
                // The array is built with the interface as its element type so the proxy can
                // return it as the declared array type; an Object[] would fail the cast.
                return children.toArray((Object[])Array.newInstance(type.getComponentType(), children.size()));
            }
            if (type.isInterface()) {
                Element e = child(element, property);
                return (e == null) ? null : new ConfigNode(e, referenceLocation).narrow(type);
            }
            String text = value(property);
            if (text == null) {
                // A null could not be returned for a primitive return type, so a missing primitive
                // property fails here with a message naming the config.
                if (type.isPrimitive()) {
                    throw new IllegalStateException("Config " + this + " does not contain " + property);
                }
                return null;
            }
            return convert(text, type);
        }

        /**
         * Boolean gives false for any text but "true" in any case; Integer and Long throw
         * NumberFormatException on non-numbers; QName parses the "{namespace}local" form.
         */
        private static Object convert(String text, Class type)
        {
            if (type == String.class) {
                return text;
            }
            if (type == Integer.TYPE || type == Integer.class) {
                return Integer.valueOf(text.trim());
            }
            if (type == Long.TYPE || type == Long.class) {
                return Long.valueOf(text.trim());
            }
            if (type == Boolean.TYPE || type == Boolean.class) {
                return Boolean.valueOf(text.trim());
            }
            if (type == QName.class) {
                return QName.valueOf(text.trim());
            }
            throw new UnsupportedOperationException("Config value of type " + type.getName());
        }

        /**
         * Fires the vetoable change, writes the value, then fires the property change.
         */
        private void set(String property, Object value)
        {
            String oldText = value(property);
            // The old text is converted to the new value's class so listeners compare like with
            // like: old "80" with new Integer 81 gives old Integer 80. A new value of an
            // unsupported class throws here, before any event or change.
            Object oldValue = (oldText == null || value == null) ? oldText : convert(oldText, value.getClass());
            try {
                // The veto comes before the write, so a veto leaves the element unchanged.
                // PropertyVetoException is checked and not declared by the config interfaces, so
                // it is rethrown unchecked. When old and new values are equal and non-null, the
                // support classes fire no event.
                vetoableSupport.fireVetoableChange(property, oldValue, value);
            } catch (PropertyVetoException e) {
                throw new RuntimeWrappedException(e);
            }
            synchronized (element.getOwnerDocument()) {
                Element e = child(element, property);
                // A null value removes both the attribute and the child element, so later reads
                // give null.
                if (value == null) {
                    element.removeAttribute(property);
                    if (e != null) {
                        element.removeChild(e);
                    }
                } else if (e != null) {
                    e.setTextContent(value.toString());
                } else {
                    element.setAttribute(property, value.toString());
                }
            }
            // Fired after the lock is released, so listeners see the new value.
            propertySupport.firePropertyChange(property, oldValue, value);
        }
    }
}

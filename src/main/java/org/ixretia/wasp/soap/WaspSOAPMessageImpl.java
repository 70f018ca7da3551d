/*
 * Wraps a saaj-impl SOAPMessage and forwards the SAAJ members to it, adding the XML protocol, the
 * SOAP action, the input stream the message was read from and the factory that made it. The SOAP
 * action is read once from the SOAPAction MIME header when the message is built, and setSOAPAction
 * keeps the field and the header in step. release and close both go through closeInput, which
 * closes the input and then calls the listener given to setAutoClose. writeTo writes the envelope
 * for "soap11" and "soap12". For "httpget" it writes instead a request URI built from the
 * operation location attribute and the children of the Body's first element.
 */
package org.ixretia.wasp.soap;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.xml.Element2Tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.CallContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Wasp SOAP message: a saaj-impl SOAPMessage that does the SAAJ work, with the protocol,
 * SOAP action, the input stream it was read from and the factory that made it.
 */
public class WaspSOAPMessageImpl extends WaspInternalSOAPMessage {

    /**
     * Used only to warn when the input cannot be closed.
     */
    private static final Category log = Category.getCategory("org.ixretia.wasp.soap.WaspSOAPMessageImpl");

    private final SOAPMessage message;

    private final MessageFactory factory;

    private final String xmlProtocol;

    /**
     * Null when the message came without a SOAPAction header or the action was set to null.
     */
    private String soapAction;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String attachmentType;

    /**
     * The stream the message was read from, null once closed.
     */
    private InputStream input;

    /**
     * Set together with closeListener by setAutoClose; when false, closeInput drops the listener
     * without calling it.
     */
    private boolean autoClose;

    private AutoCloseListener closeListener;

    private LazyFillingTokenizer lazyFiller;

    private EnvelopeOutCache envelopeOutCache;

    WaspSOAPMessageImpl(SOAPMessage message, MessageFactory factory, String xmlProtocol, InputStream input) {
        this.message = message;
        this.factory = factory;
        this.xmlProtocol = xmlProtocol;
        this.input = input;
        String[] action = message.getMimeHeaders().getHeader("SOAPAction");
        if (action != null && action.length > 0) {
            // Only the first SOAPAction value is used. It is trimmed and one pair of enclosing
            // quotes is stripped, so "\"urn:a\"" gives urn:a, while a lone quote character (length
            // 1) is kept as it is.
            String value = action[0].trim();
            soapAction = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
        }
    }

    public String getXMLProtocol() {
        return xmlProtocol;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setSOAPAction(String soapAction) {
        this.soapAction = soapAction;
        // The header is written quoted, so a message built again from these headers reads back the
        // same unquoted action.
        if (soapAction == null) {
            message.getMimeHeaders().removeHeader("SOAPAction");
        } else {
            message.getMimeHeaders().setHeader("SOAPAction", "\"" + soapAction + "\"");
        }
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String type) {
        attachmentType = type;
    }

    public void release() {
        closeInput();
    }

    public void close() {
        closeInput();
    }

    /**
     * Closes the input once and then tells the auto-close listener, if any, once.
     */
    private void closeInput() {
        // The field is cleared before closing, so a second release or close does nothing to the
        // stream, even when the first close threw.
        InputStream in = input;
        input = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // The failure is logged rather than thrown, so the listener below is still
                // reached.
                log.warn("Cannot close the input of a message: " + e);
            }
        }
        AutoCloseListener l = closeListener;
        // Cleared before the call, so the listener runs at most once however often the message is
        // closed.
        closeListener = null;
        if (autoClose && l != null) {
            l.close();
        }
    }

    public MessageFactory getMessageFactory() {
        return factory;
    }

    public void setAutoClose(boolean autoClose, AutoCloseListener closeListener) {
        this.autoClose = autoClose;
        this.closeListener = closeListener;
    }

    /**
     * The content is parsed whole when the message is read, so nothing is left to cache.
     */
    public void cache() {
    }

    /**
     * A tokenizer in its initial state over the first element of the Body; for an empty Body its
     * first next() gives the end of document.
     */
    public Tokenizer getBodyTokenzier() throws SOAPException {
        SOAPBody body = getSOAPBody();
        Element first = firstElement(body);
        // Without an element child, the Body itself is wrapped so that, per the method's contract,
        // the first token is end of document.
        return first != null ? new Element2Tokenizer(first) : new FirstElementSkippingTokenizer(new Element2Tokenizer(body));
    }

    private static Element firstElement(Node parent) {
        // Text and comment nodes before the first element are skipped. The result is null when the
        // parent has no element child.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Parses the envelope now, so errors show before asynchronous processing starts.
     */
    public void startProcessing() throws SOAPException {
        // The envelope itself is discarded; only the parse and any SOAPException it throws matter.
        message.getSOAPPart().getEnvelope();
    }

    public void setLazyFillingTokenizer(LazyFillingTokenizer lazyFiller) {
        this.lazyFiller = lazyFiller;
    }

    /**
     * Declares each URI of opUris not yet declared on the envelope under a new "nsN" prefix.
     */
    public void writeNamespaces(SOAPMethodInfo minfo, Set opUris, boolean fopUris) throws SOAPException {
        SOAPEnvelope env = message.getSOAPPart().getEnvelope();
        // n is kept across URIs, so new prefixes only increase. For example, with ns0 already
        // bound, two new URIs get ns1 and ns2, in the set's iteration order.
        int n = 0;
        for (Iterator it = opUris.iterator(); it.hasNext();) {
            String uri = (String) it.next();
            // A URI that already has a prefix on the envelope gets no new declaration.
            if (env.lookupPrefix(uri) != null) {
                continue;
            }
            while (env.getNamespaceURI("ns" + n) != null) {
                n++;
            }
            env.addNamespaceDeclaration("ns" + n, uri);
        }
    }

    public void setEnvelopeOutCache(EnvelopeOutCache cache) {
        envelopeOutCache = cache;
    }

    public boolean hasFault() throws SOAPException {
        return getSOAPBody().hasFault();
    }

    public boolean hasFault(CallContext callContext) throws SOAPException {
        // The call context does not change the answer.
        return hasFault();
    }

    /**
     * Gives the Envelope, Header and Body the prefix, declared on the Envelope.
     */
    public void setEnvelopePrefix(String prefix) throws SOAPException {
        SOAPEnvelope env = message.getSOAPPart().getEnvelope();
        // The prefix is bound to the envelope's own namespace URI first, so the renamed Envelope,
        // Header and Body stay in the same SOAP namespace.
        env.addNamespaceDeclaration(prefix, env.getNamespaceURI());
        env.setPrefix(prefix);
        // Header and Body are renamed only if present.
        if (env.getHeader() != null) {
            env.getHeader().setPrefix(prefix);
        }
        if (env.getBody() != null) {
            env.getBody().setPrefix(prefix);
        }
    }

    /**
     * Writes the envelope, or for "httpget" the request-URI tail: the operation location with
     * the parameters (the children of the Body's first element) replaced into it or appended as
     * a query.
     */
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        if (!XML_PROTOCOL_HTTPGET.equals(xmlProtocol)) {
            // Pending changes are saved first, so the MIME headers and content written are up to
            // date.
            if (saveRequired()) {
                saveChanges();
            }
            message.writeTo(out);
            return;
        }
        // Without a location the URI starts empty, and only the parameters are written.
        String location = (String) getAttributes().get(GET_OPERATION_LOCATION);
        StringBuffer uri = new StringBuffer(location == null ? "" : location);
        Object encoding = getAttributes().get(GET_OPERATION_ENCODING);
        // The encoding attribute is accepted both as the URL_REPLACEMENT object and as its string
        // form.
        boolean replace = URL_REPLACEMENT.equals(encoding) || URL_REPLACEMENT.toString().equals(encoding);
        // Uses '&' when the location already carries a query.
        char separator = uri.indexOf("?") < 0 ? '?' : '&';
        Element operation = firstElement(getSOAPBody());
        for (Node n = operation == null ? null : operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Falls back to the node name for nodes without a local name, as created by
            // namespace-unaware DOM methods.
            String name = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
            // Values are form-encoded as UTF-8, so a space becomes '+'.
            String value = URLEncoder.encode(n.getTextContent(), "UTF-8");
            if (replace) {
                // Only the first "(name)" is replaced, and a parameter without a placeholder is
                // left out. For example, "/add/(a)/(b)" with a=1 and b=2 gives "/add/1/2".
                int at = uri.indexOf("(" + name + ")");
                if (at >= 0) {
                    // The length plus 2 covers the two parentheses around the name.
                    uri.replace(at, at + name.length() + 2, value);
                }
            } else {
                // For example, location "/op" with x=1 and y="a b" gives "/op?x=1&y=a+b".
                uri.append(separator).append(URLEncoder.encode(name, "UTF-8")).append('=').append(value);
                separator = '&';
            }
        }
        // Only the URI is written; the envelope is not sent with this protocol.
        out.write(uri.toString().getBytes("UTF-8"));
    }

    // SAAJ members, done by the wrapped saaj-impl message

    public void setContentDescription(String description) {
        message.setContentDescription(description);
    }

    public String getContentDescription() {
        return message.getContentDescription();
    }

    public SOAPPart getSOAPPart() {
        return message.getSOAPPart();
    }

    public SOAPBody getSOAPBody() throws SOAPException {
        return message.getSOAPBody();
    }

    public SOAPHeader getSOAPHeader() throws SOAPException {
        return message.getSOAPHeader();
    }

    public void removeAllAttachments() {
        message.removeAllAttachments();
    }

    public int countAttachments() {
        return message.countAttachments();
    }

    public Iterator getAttachments() {
        return message.getAttachments();
    }

    public Iterator getAttachments(MimeHeaders headers) {
        return message.getAttachments(headers);
    }

    public void removeAttachments(MimeHeaders headers) {
        message.removeAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return message.getAttachment(element);
    }

    public void addAttachmentPart(AttachmentPart part) {
        message.addAttachmentPart(part);
    }

    public AttachmentPart createAttachmentPart() {
        return message.createAttachmentPart();
    }

    /**
     * These are the headers the constructor read the action from. A SOAPAction set through them
     * later is not seen by getSOAPAction, which returns the field.
     */
    public MimeHeaders getMimeHeaders() {
        return message.getMimeHeaders();
    }

    public void saveChanges() throws SOAPException {
        message.saveChanges();
    }

    public boolean saveRequired() {
        return message.saveRequired();
    }

    public void setProperty(String property, Object value) throws SOAPException {
        message.setProperty(property, value);
    }

    public Object getProperty(String property) throws SOAPException {
        return message.getProperty(property);
    }
}

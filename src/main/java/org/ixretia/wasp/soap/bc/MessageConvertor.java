/*
 * Gives an xmlrpc Message view over the SOAP Header of a WaspSOAPMessage, so code written against
 * Message can read, remove and add header entries as tokenizers. Each call looks up the Header
 * afresh through the message's SOAPPart, so changes made through either the view or the message
 * show in both. Entries are matched by namespace URI and local name, and more than one match is an
 * error. HeaderTokenizer hands out a tokenizer already on the entry's start token, with
 * whitespace-only text skipped. addHeader goes the other way, building SAAJ elements from the
 * tokens.
 */
package org.ixretia.wasp.soap.bc;

import com.garnetor.Namespaces;
import com.garnetor.xml.Element2Tokenizer;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives the backward compatible xmlrpc Message view of a SAAJ message.
 */
public class MessageConvertor {

    /**
     * @return a live view: its header changes reach msg. isInput and the last argument do not
     *         change what the view does.
     */
    public static Message convertSOAPMessage(WaspSOAPMessage msg, boolean isInput, boolean x) {
        // A new view on each call; it holds nothing but the message.
        return new MessageView(msg);
    }

    /**
     * The headers of a SAAJ message as tokenizers.
     */
    private static class MessageView implements Message {

        private final WaspSOAPMessage msg;

        MessageView(WaspSOAPMessage msg) {
            this.msg = msg;
        }

        private SOAPHeader header() {
            try {
                return msg.getSOAPPart().getEnvelope().getHeader();
            } catch (SOAPException e) {
                // The SOAPException is rethrown unchecked, so any view method that reads the
                // Header can throw RuntimeWrappedException.
                throw new RuntimeWrappedException(e);
            }
        }

        public QName getAttrQNameMustUnderstand() {
            // Only "soap12" gets the SOAP 1.2 namespace; "soap11" and "httpget" both get SOAP 1.1.
            return new QName(WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(msg.getXMLProtocol())
                    ? Namespaces.SOAP12_ENV_NS : Namespaces.SOAP11_ENV_NS, "mustUnderstand");
        }

        /**
         * The header element of that name, or null.
         */
        private Element find(QName name) throws MultipleHeadersException {
            SOAPHeader header = header();
            Element found = null;
            // Only direct element children of the Header are searched; with no Header, the result
            // is null.
            for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && name.getLocalPart().equals(n.getLocalName())
                        && name.getNamespaceURI().equals(n.getNamespaceURI() == null ? "" : n.getNamespaceURI())) {
                    // The loop goes on after a match, only to find duplicates.
                    if (found != null) {
                        throw new MultipleHeadersException("More than one header " + name);
                    }
                    found = (Element) n;
                }
            }
            return found;
        }

        public Tokenizer getHeader(QName name) throws MultipleHeadersException {
            Element header = find(name);
            return header == null ? null : new HeaderTokenizer(header);
        }

        public Tokenizer removeHeader(QName name) throws MultipleHeadersException {
            Element header = find(name);
            if (header == null) {
                return null;
            }
            // made before the removal, so it keeps the prefixes declared above the header
            Tokenizer t = new HeaderTokenizer(header);
            header.getParentNode().removeChild(header);
            return t;
        }

        /**
         * Builds the header from the tokens, from the current one to the end of document. The
         * tokenizer gives no prefixes, so prefixes in scope are reused and missing ones declared.
         */
        public void addHeader(Tokenizer t) throws IOException, TokenizerException, MessageProcessingException {
            try {
                SOAPHeader header = header();
                if (header == null) {
                    header = msg.getSOAPPart().getEnvelope().addHeader();
                }
                Token token = new Token();
                SOAPElement current = header;
                // State 0 means the tokenizer has not started, so one next() is taken. Otherwise
                // the current token is used, so a HeaderTokenizer from getHeader or removeHeader,
                // which already stands on its start token, can be passed in directly. State 1 ends
                // the loop.
                byte s = t.currentState() == 0 ? t.next() : t.currentState();
                for (; s != 1; s = t.next()) {
                    if (s == 2) {
                        t.readToken(token);
                        QName name = qname(current, token.uri, token.localName);
                        // Top-level elements become header entries; deeper ones become children of
                        // the current element.
                        SOAPElement e = current == header ? header.addHeaderElement(name) : current.addChildElement(name);
                        declare(e, name);
                        // attEnd is the number of attributes filled in attArr. Their prefixes are
                        // looked up on the new element, so they can reuse its declarations.
                        for (int i = 0; i < token.attEnd; i++) {
                            QName att = qname(e, token.attArr[i].uri, token.attArr[i].localName);
                            declare(e, att);
                            e.addAttribute(att, token.attArr[i].value);
                        }
                        current = e;
                    } else if (s == 3) {
                        // After the entry's top element closes, current is the Header again, ready
                        // for another entry.
                        current = current.getParentElement();
                    } else if (s == 4) {
                        current.addTextNode(t.readContent());
                    }
                }
            } catch (SOAPException e) {
                // Elements added before the failure stay in the Header.
                throw new MessageProcessingException("Cannot add the header", e);
            }
        }

        /**
         * The name with the prefix bound to its URI where it goes, or a new unbound one.
         */
        private static QName qname(SOAPElement scope, String uri, String localName) {
            // A name without a URI gets no prefix and no namespace.
            if (uri == null || uri.length() == 0) {
                return new QName(localName);
            }
            String prefix = scope.lookupPrefix(uri);
            // Picks the first "nsN" prefix unbound in scope; if ns0 is bound to another URI, this
            // gives ns1. Choosing the prefix does not declare it; declare does.
            for (int n = 0; prefix == null; n++) {
                if (scope.getNamespaceURI("ns" + n) == null) {
                    prefix = "ns" + n;
                }
            }
            return new QName(uri, localName, prefix);
        }

        private static void declare(SOAPElement e, QName name) throws SOAPException {
            // Declares only a non-empty prefix that is not already bound to this URI at e, so
            // prefixes reused from scope are not declared again.
            if (name.getPrefix().length() > 0 && !name.getNamespaceURI().equals(e.getNamespaceURI(name.getPrefix()))) {
                e.addNamespaceDeclaration(name.getPrefix(), name.getNamespaceURI());
            }
        }
    }

    /**
     * Tokenizer over a header element, standing on its start token; whitespace-only text is
     * dropped.
     */
    private static class HeaderTokenizer extends TokenizerWrapper {

        HeaderTokenizer(Element header) {
            super(new Element2Tokenizer(header));
            try {
                // The move onto the start token happens here, so callers get a tokenizer already
                // on the header element.
                wrapped.next();
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            } catch (TokenizerException e) {
                throw new RuntimeWrappedException(e);
            }
        }

        public byte next() throws TokenizerException, IOException {
            byte s = wrapped.next();
            // Only whitespace-only content tokens are dropped; other text is passed on.
            while (s == 4 && wrapped.whitespaceContent()) {
                s = wrapped.next();
            }
            return s;
        }
    }
}

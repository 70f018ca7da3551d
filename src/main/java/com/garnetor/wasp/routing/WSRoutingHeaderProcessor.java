/*
 * Reads and writes the routing path SOAP header and keeps the current Path in the per-call context
 * map. On input, the header is removed from the message and parsed into a Path by a small
 * recursive reader over the Tokenizer. setCurrentPath then stores it, along with its message id,
 * its relates-to id and its first reverse endpoint, under separate context keys. On output,
 * createPath builds a new Path from those context keys, and the inner RoutingCreatingTokenizer
 * replays it as a token stream that the message adds as a header. The headerCreated flag is
 * instance state: it is reset by each output call and set only after the header was added.
 */
package com.garnetor.wasp.routing;

import com.garnetor.debug.Category;
import com.garnetor.wasp.HProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * this class ensures SOAP header management of WS-Routing headers.
 * Tokenizer states used here: 0 = initial, 1 = end of document, 2 = element start,
 * 3 = element end, 4 = content.
 */
public class WSRoutingHeaderProcessor implements HProcessor {
    private static final Category log = Category.getCategory("com.garnetor.wasp.WSRoutingHeaderProcessor");

    public static final String ROUTING_HEADER_NS = "http://schemas.xmlsoap.org/rp";
    public static final String ROUTING_HEADER_NAME = "path";

    public static final String CALL_CONTEXT_CURRENT_PATH_KEY = "routing.current.path";

    private boolean headerCreated;

    /**
     * Tells whether the WS-Routing header was created during the output processing.
     * @return true if the header was created during the output processing (processOutput methods) or false otherwise. If the processOutput
     *         methods aren't called, the value is false.
     */
    public boolean wasHeaderCreated() {
        return headerCreated;
    }

    public static Path getCurrentPath() {
        return getCurrentPath(Current.getCallContext().getContextData());
    }

    /**
     * Returns null both when the key is absent and when the stored value is not a Path; only the
     * second case is logged.
     */
    public static Path getCurrentPath(Map callContextData) {
        try {
            return (Path) callContextData.get(CALL_CONTEXT_CURRENT_PATH_KEY);
        } catch (ClassCastException e) {
            log.error("CallContext contains non-Path as the current Path");
            return null;
        }
    }

    public static Path setCurrentPath(Path path) {
        return setCurrentPath(Current.getCallContext().getContextData(), path);
    }

    /**
     * path must be non-null, because path.id is read right after the Path itself is stored; the id
     * goes under the ".recv" key, not the key that createPath reads.
     */
    public static Path setCurrentPath(Map callContextData, Path path) {
        callContextData.put(CALL_CONTEXT_CURRENT_PATH_KEY, path);
        callContextData.put("async.routing.message.id.recv", path.id);

        // With no relatesTo, the received id stands in as the relates-to id; for example, an
        // incoming id "m1" stores "m1", and createPath later writes it as the outgoing relatesTo.
        if (path.relatesTo != null)
           callContextData.put("async.routing.relatesto_message.id", path.relatesTo);
        else    // this implements a policy
           callContextData.put("async.routing.relatesto_message.id", path.id);

        // Only the first reverse via is kept, and only when the reverse route has at least one
        // entry; an empty reverse route leaves any earlier value under this key untouched.
        if(path.rev != null && path.rev.via.length>0)
        {
           callContextData.put("async.routing.replyto_endpoint.recv", path.rev.via[0].value);
        }

        return path;
    }

    public static String getCurrentMessageID() {
        return getCurrentMessageID(Current.getCallContext().getContextData());
    }

    /**
     * Reads the key that createPath uses for the outgoing id, not the ".recv" key filled from an
     * incoming header.
     */
    public static String getCurrentMessageID(Map callContextData) {
        return (String) callContextData.get("async.routing.message.id");
    }


    private static final String CALL_CONTEXT_REVERSE_ADDRESS_VID = "routing.reverse.address.vid";
    private static boolean isOneWay() {
	return false;
    }

    /**
     * adds a Routing header built from the call context data; the action is set
     * only when there is no previous path.
     */
    public void processOutput(Message message, Path oldPath, String messageId, Map callContextData, String action) throws HeaderProcessingException {
	// Cleared first so that a failure below leaves wasHeaderCreated() returning false.
	headerCreated = false;

	Path newPath = createPath( callContextData);
	// With an old path present, action stays null, and the tokenizer still writes an empty action
	// element.
	if(oldPath==null)
	    // we're first in the sequence
	    newPath.action=action;

	// The constructor already advances to the <path> start token, so addHeader receives a stream
	// positioned on the header element.
	RoutingCreatingTokenizer t = new RoutingCreatingTokenizer(newPath, message);

	try {
	    message.addHeader(t);
	    // Reached only when addHeader returns normally; every listed exception is logged and
	    // rethrown as HeaderProcessingException.
	    headerCreated = true;
	} catch(IOException e) {
	    log.error("an IOException occurred when adding the Routing header", e);
	    throw new HeaderProcessingException("IOException when adding the Routing header.");
	} catch(TokenizerException e) {
	    log.error("a tokenizer exception occurred when adding the Routing header", e);
	    throw new HeaderProcessingException("Tokenizer exception when adding the Routing header.");
	} catch(MessageProcessingException e) {
	    log.error("a MessageProcessingException occurred when adding the Routing header", e);
	    throw new HeaderProcessingException("MessageProcessingException when adding the Routing header.");
	}
    }
    
    /**
     * adds the Routing path based on all the input path related data
     * adapted to async routing 
     * 
     */    
    public void processOutput(Message message) throws HeaderProcessingException {

        headerCreated = false;
                
        Map callContext = Current.getCallContext().getContextData();
        Path oldroute = getCurrentPath(callContext);
        String messageId = (String) callContext.get("async.routing.message.id");                
        // Without an outgoing message id in the context, no header is added and headerCreated
        // stays false.
        if(messageId != null)
            processOutput(message, oldroute, messageId, callContext, null);       
    }
    
    /**
     * Builds the outgoing Path from call-context keys; rev and fwd are always non-null, so the
     * tokenizer can test their via arrays directly.
     */
    private Path createPath(Map callContext)
    {   
        Path newPath = new Path();
        
        String messageId = (String) callContext.get("async.routing.message.id");
        newPath.id = messageId;
        
        // set relatesTo if available
        String relatesToMessageId = (String) callContext.get("async.routing.relatesto_message.id");
        if(relatesToMessageId != null)
            newPath.relatesTo = relatesToMessageId;
        
        // A reply endpoint fills one reverse via with its address and one forward via with neither
        // a vid nor a value.
        String replyEndpoint = (String) callContext.get("async.routing.replyto_endpoint");
        
        newPath.rev = new Path.Vias();
        newPath.fwd = new Path.Vias();
        
        // define replyTo if available
        if(replyEndpoint != null)
        {
            newPath.rev.via = new Path.Via[1];
            newPath.rev.via[0] = new Path.Via();
            newPath.rev.via[0].value = replyEndpoint;
            
            newPath.fwd.via = new Path.Via[1];            
            newPath.fwd.via[0] = new Path.Via();
            newPath.fwd.via[0].vid = null;
        }
        else
            newPath.rev.via = new Path.Via[0]; // "anonymous" reply-to   
        
        return newPath;
    }

    public void processOutputFault(Message message) throws HeaderProcessingException {
	// A fault reply gets the same routing header as a normal response, built from the same context
	// keys.
	processOutput(message); // we handle the fault as a response.
    }

    /**
     * removes the Routing header from the message and stores its path in the call context.
     */
    public void processInputFault(Message message) throws HeaderProcessingException {
	Tokenizer t;

	try {
	    // The header is removed before it is parsed, so it does not stay in the message; more than
	    // one routing header aborts processing.
	    t=message.getHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
	    if(t!=null)
		message.removeHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
	} catch(MultipleHeadersException e) {
	    log.error("Too many Routing headers present in one message.");
	    throw new HeaderProcessingException("Multiple Routing headers present in one message.");
	}

	// A message without the header leaves the call context as it was.
	if(t==null) return;

	// The parsed path replaces any current path and refreshes the derived id, relates-to and
	// reply-endpoint keys.
	setCurrentPath(deserializePath(t));
    }

    /**
     * removes the Routing header from the message and stores its path in the call context.
     */
    public void processInput(Message message) throws HeaderProcessingException {
	Tokenizer t=null;

	try {
	    // Same lookup and removal as for faults: a second header raises an error, and a missing
	    // one is ignored below.
	    t=message.getHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
	    if(t!=null)
		message.removeHeader(new QName(ROUTING_HEADER_NS, ROUTING_HEADER_NAME));
	} catch(MultipleHeadersException e) {
	    log.error("Too many Routing headers present in one message.");
	    throw new HeaderProcessingException("Multiple Routing headers present in one message.");
	}

	if(t==null) return;

	setCurrentPath(deserializePath(t));
    }

    /**
     * Expects the tokenizer on the header's own start element; the first next() yields its first
     * child or text, and the loop must finish on the header's end tag.
     */
    private Path deserializePath(Tokenizer t) throws HeaderProcessingException {
	Path path=new Path();
	try {
	    byte s=t.next();

	    // Each pass handles one child element; child handlers return with the tokenizer on that
	    // child's end tag, so next() moves on to the following sibling.
	    while(s==2 || s==4) {
		// Text between sibling elements is skipped; an end tag after it closes the header.
		skipContent(t);
		s=t.currentState();
		// Anything other than a start tag after skipping text ends the loop, and the check below
		// accepts only an end tag.
		if(s!=2) break;

		// Elements from other namespaces are skipped whole, including their children.
		if(!ROUTING_HEADER_NS.equals(t.getNamespace())) {
		    skipUnknownElement(t);
		    s=t.next();
		    continue;
		}

		String localName=t.getLocalName();
		// Known names fill the matching Path field, with "req" feeding fwd and "rev" feeding rev;
		// a repeated element overwrites the earlier value.
		if("action".equals(localName))
		    path.action=readString(t);
		else if("to".equals(localName))
		    path.to=readString(t);
		else if("from".equals(localName))
		    path.from=readString(t);
		else if("id".equals(localName))
		    path.id=readString(t);
		else if("relatesTo".equals(localName))
		    path.relatesTo=readString(t);
		else if("req".equals(localName))
		    path.fwd=deserializeVias(t);
		else if("rev".equals(localName))
		    path.rev=deserializeVias(t);
		else if("fault".equals(localName))
		    path.fault=deserializeFault(t);
		else
		    skipUnknownElement(t);

		s=t.next();
	    }

	    // For example, an end of document here instead of </path> throws, while trailing
	    // whitespace before </path> is accepted.
	    if(s!=3)
		throw new HeaderProcessingException("malformed <routing> element");
	} catch(IOException e) {
	    log.error("an IOException occurred when reading the Routing header", e);
	    throw new HeaderProcessingException("IOException when trying to parse the Routing header.");
	} catch(TokenizerException e) {
	    log.error("a tokenizer exception occurred when reading the Routing header", e);
	    throw new HeaderProcessingException("Tokenizer exception when trying to parse the Routing header.");
	}

	return path;
    }

    /**
     * Collects each addr or via child, in document order, into a Via array; an empty req or rev
     * element yields a zero-length array, not null.
     */
    private Path.Vias deserializeVias(Tokenizer t) throws HeaderProcessingException, TokenizerException, IOException {
	List l=new ArrayList();

	try {
	    byte s=t.next();
	    while(s==2 || s==4) {
		skipContent(t);
		s=t.currentState();
		if(s!=2) break;

		if(!ROUTING_HEADER_NS.equals(t.getNamespace())) {
		    skipUnknownElement(t);
		    s=t.next();
		    continue;
		}

		String localName=t.getLocalName();
		// Only the text value is read; a vid attribute on an incoming via is not taken over.
		if("addr".equals(localName) || "via".equals(localName)) {
		    Path.Via via=new Path.Via();

		    via.value=readString(t);
		    l.add(via);
		} else
		    skipUnknownElement(t);

		s=t.next();
	    }

	    // The loop must stop on the route element's own end tag.
	    if(s!=3) {
		log.error("malformed <routing> element");
		throw new HeaderProcessingException("malformed <routing> element");
	    }
	} catch(IOException e) {
	    log.error("an IOException occurred when reading the Routing header", e);
	    throw new HeaderProcessingException("IOException when trying to parse the Routing header.");
	} catch(TokenizerException e) {
	    log.error("a tokenizer exception occurred when reading the Routing header", e);
	    throw new HeaderProcessingException("Tokenizer exception when trying to parse the Routing header.");
	}

	Path.Vias v=new Path.Vias();

	// The list is untyped, so the elements are cast through toArray with a typed empty array.
	v.via=(Path.Via[]) l.toArray(new Path.Via[0]);
	return v;
    }

    /**
     * Consumes the whole fault element and its children, so parsing resumes after it; no fault
     * field is filled.
     */
    private Path.Fault deserializeFault(Tokenizer t) throws HeaderProcessingException, TokenizerException, IOException {
        skipUnknownElement(t);
	return null;
    }

    /**
     * this function expects the tokenizer after receiving an element start token.
     * <prefix:elementNameWithString>content goes here {anything but < or >} </prefix:elementNameWithString>
     * The function passes the content {anything but < or >} as a string and returns on </tag> (element end)
     * @throws HeaderProcessingException on an unexpected token or a reading error
     **/
    private static String readString(Tokenizer t) throws HeaderProcessingException {
	// Called while on a start tag; it allows at most one content token and must end on the
	// matching end tag, so "<id></id>" returns "".
	try {
	    String name=t.getLocalName();
	    String ret="";

	    byte s=t.next();
	    if(s==4) {
		ret=t.readContent();
		s=t.next();
	    }
	    // Text split into more than one content token, or a nested element, reaches this error;
	    // typeNames turns the state number into a readable name.
	    if(s!=3) throw new HeaderProcessingException("Unexpected token " + Tokenizer.typeNames[s] + " in reading contents of element " + name);
	    return ret;
        }
        catch (TokenizerException e)
        {
	    log.error("a TokenizerException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("a TokenizerException occurred when reading the Routing header");
        }
        catch (IOException e)
        {
	    log.error("an IOException occurred when reading the Routing header", e);
            throw new HeaderProcessingException("a TokenizerException occurred when reading the Routing header");
        }
    }

    /**
     * Leaves the tokenizer on the first non-content token, which the caller then reads with
     * currentState().
     */
    private static void skipContent(Tokenizer t) throws TokenizerException, IOException {
	int s=t.currentState();

	while(s==4) {
	    s=t.next();
	}
    }

    /**
     * Called while on a start tag and returns on its matching end tag; depth counts open elements,
     * e.g. <x><y/></x> goes 1, 2, 1, 0.
     */
    private static void skipUnknownElement(Tokenizer t) throws HeaderProcessingException, TokenizerException, IOException {
	int depth=1;

	log.warn("skipping unknown element {"+t.getNamespace()+"}"+t.getLocalName());

	do {
	    int status=t.next();
	    switch(status) {
	        // A truncated header cannot be skipped past, so the end of the document is an error.
	        case 1: {
                    HeaderProcessingException e = new HeaderProcessingException("Unexpected tokenizer end of document in routing header.");
                    log.error(e);
                    throw e;
                }
	        case 2:
        		depth++;
    	    		break;

    	        case 3:
    	    		depth--;
        		break;
	    }
	} while(depth>0);
    }

    /**
     * Presents a Path as a stream of start, text and end tokens without building XML; as an inner
     * class it can use the outer constants, and it holds the message to get the mustUnderstand
     * attribute name.
     */
    class RoutingCreatingTokenizer implements Tokenizer {
	private Path path;
	private byte state=0;
	private int count=0;
	private String localName;
	private String content;
        private Attribute[] attrs;
        private Message message = null;
        
	RoutingCreatingTokenizer(Path p, Message m) {
            // message is assigned before next() runs, because the first step reads the
            // mustUnderstand attribute name from it.
            message = m;
	    path=p;
	    try {
		next();
	    } catch(TokenizerException e) { /* ignore it */ };
	}

	/**
	 * Token type for each position of count: 2 start, 3 end, 4 text; it runs in parallel with
	 * localNames below.
	 */
	private byte[] states= {
	  2 /*0*/,  /*<path>*/
	  2 /*1*/,  /*<action>*/
	  4 /*2*/,  /*text*/
	  3 /*3*/,  /*</action>*/
	  2 /*4*/,  /*<to>*/
	  4 /*5*/,  /*text*/
	  3 /*6*/,  /*</to>*/
	  2 /*7*/,  /*<req>*/
	  2 /*8*/,  /*<addr>*/
	  4 /*9*/,  /*text*/
	  3 /*10*/, /*</addr>*/
	  3 /*11*/, /*</req>*/
	  2 /*12*/, /*<rev>*/
	  2 /*13*/, /*<via>*/
	  4 /*14*/, /*text*/
	  3 /*15*/, /*</via>*/
	  3 /*16*/, /*</rev>*/
	  2 /*17*/, /*<from>*/
	  4 /*18*/, /*text*/
	  3 /*19*/, /*</from>*/
	  2 /*20*/, /*<id>*/
	  4 /*21*/, /*text*/
	  3 /*22*/, /*</id>*/
	  2 /*23*/, /*<relatesTo>*/
	  4 /*24*/, /*text*/
	  3 /*25*/, /*</relatesTo>*/
	  2 /*26*/, /*<fault>*/
	  2 /*27*/, /*<faultcode>*/
	  4 /*28*/, /*text*/
	  3 /*29*/, /*</faultcode>*/
	  2 /*30*/, /*<faultreason>*/
	  4 /*31*/, /*text*/
	  3 /*32*/, /*</faultreason>*/
	  2 /*33*/, /*<endpoint>*/
	  4 /*34*/, /*text*/
	  3 /*35*/, /*</endpoint>*/
	  2 /*36*/, /*<found>*/
	  2 /*37*/, /*<at>*/
	  4 /*38*/, /*text*/
	  3 /*39*/, /*</at>*/
	  3 /*40*/, /*</found>*/
	  2 /*41*/, /*<maxsize>*/
	  4 /*42*/, /*text*/
	  3 /*43*/, /*</maxsize>*/
	  2 /*44*/, /*<maxtime>*/
	  4 /*45*/, /*text*/
	  3 /*46*/, /*</maxtime>*/
	  2 /*47*/, /*<retryAfter>*/
	  4 /*48*/, /*text*/
	  3 /*49*/, /*</retryAfter>*/
	  3 /*50*/, /*</fault>*/
	  3 /*51*/  /*</path>*/
	};

	/**
	 * Element name for each position; text positions have no name.
	 */
	private String[] localNames= {
	  "path", /*<path>*/
	  "action", /*<action>*/
	  null,   /*text*/
	  "action", /*</action>*/
	  "to",     /*<to>*/
	  null,   /*text*/
	  "to",     /*</to>*/
	  "req",    /*<req>*/
	  "addr",   /*<addr>*/
	  null,   /*text*/
	  "addr",   /*</addr>*/
	  "req",    /*</req>*/
	  "rev",    /*<rev>*/
	  "via",    /*<via>*/
	  null,   /*text*/
	  "via",    /*</via>*/
	  "rev",    /*</rev>*/
	  "from",   /*<from>*/
	  null,   /*text*/
	  "from",   /*</from>*/
	  "id",     /*<id>*/
	  null,   /*text*/
	  "id",     /*</id>*/
	  "relatesTo",/*<relatesTo>*/
	  null,   /*text*/
	  "relatesTo",/*</relatesTo>*/
	  "fault",  /*<fault>*/
	  "faultcode",/*<faultcode>*/
	  null,   /*text*/
	  "faultcode",  /*</faultcode>*/
	  "faultreason",  /*<faultreason>*/
	  null,   /*text*/
	  "faultreason",  /*</faultreason>*/
	  "endpoint",/*<endpoint>*/
	  null,   /*text*/
	  "endpoint", /*</endpoint>*/
	  "found",/*<found>*/
	  "at",   /*<at>*/
	  null,   /*text*/
	  "at",   /*</at>*/
	  "found",/*</found>*/
	  "maxsize",/*<maxsize>*/
	  null,/*text*/
	  "maxsize",/*</maxsize>*/
	  "maxtime",   /*<maxtime>*/
	  null,   /*text*/
	  "maxtime",   /*</maxtime>*/
	  "retryAfter",/*<retryAfter>*/
	  null,/*text*/
	  "retryAfter",/*</retryAfter>*/
	  "fault",/*</fault>*/
	  "path" /*</path>*/
	};

	/**
	 * Emits the token at position count and moves to the next position; callers set content or
	 * attrs around it.
	 */
	private void theUsual() {
	    state=states[count];
	    localName=localNames[count];
	    count++;
	}
        /**
         * Index into the via array being written, shared by the forward and reverse loops and
         * reset to 0 when either loop ends.
         */
        private int arrayPos = 0;
        
	/**
	 * Each call emits one token; optional elements whose field is null make count jump ahead and
	 * loop again without emitting. For example, with a null to, one reverse via, an id and no
	 * fault, the stream is <path> <action> text </action> <rev> <via> text </via> </rev> <id> text
	 * </id> </path>, then end of document.
	 */
	public byte next() throws TokenizerException {
	    boolean loop;

	    do {
		loop=false;

		switch(count) {
	        case 0:
		    theUsual();
                    Attribute att = new Attribute();
                    // The <path> element carries mustUnderstand="1" in the namespace the message
                    // reports, so receivers must process the header.
                    QName mustUnderstandQName = message.getAttrQNameMustUnderstand();
                    att.localName = mustUnderstandQName.getLocalPart();
                    att.uri = mustUnderstandQName.getNamespaceURI();
                    att.value = "1";
                    {
                        attrs = new Attribute[1];
                        attrs[0] = att;
                    }
		    break;
	        case 1:
                    // The attribute belongs only to <path> and is dropped before the next token.
                    attrs=null;
		    theUsual();
		    break;
	        case 2:
		    theUsual();
		    // Action is always written; a null action reads back as "" through readContent.
		    content=path.action;
		    break;
	        case 3:
		    theUsual();
		    break;
	        case 4:
		    if(path.to!=null) {
			theUsual();
			break;
		    }
		    count=7;
		    loop=true;
		    break;
	        case 5:
		    theUsual();
		    content=path.to;
		    break;
	        case 6:
		    theUsual();
		    break;
	        case 7:
		    // the <req> element is not written
		    count=12;
		    loop=true;
		    break;
	        case 8:
		    // Loops over the forward vias: while any remain, each one opens a new addr element,
		    // with a vid attribute when it has a vid.
		    if(path.fwd.via!=null && path.fwd.via.length>arrayPos) {
                        theUsual();
                        if(path.fwd.via[arrayPos]!=null && path.fwd.via[arrayPos].vid != null){
                            Attribute vidattr = new Attribute();
                            vidattr.localName = "vid";
                            vidattr.uri = ROUTING_HEADER_NS; 
                            vidattr.value = path.fwd.via[arrayPos].vid;
                            attrs = new Attribute[1];        
                            attrs[0] = vidattr;
                        }
                        break;
		    }
		    arrayPos=0;
		    count=11;
		    loop=true;
		    break;
                case 9:
                    theUsual();
                    // arrayPos advances here, so the end tag and the next via check see the
                    // following entry.
                    content=path.fwd.via[arrayPos++].value;
                    if(content != null)
                        break;
                    // no content: close the element right away
	        case 10:
		    theUsual();
                    attrs= null;
                    // Going back to 8 makes the next call check for another via; attrs is cleared
                    // so a vid does not carry over.
                    count = 8;
		    break;
	        case 11:
		    theUsual();
		    break;
	        case 12:
		    // A null rev skips the whole reverse route; createPath always supplies one, so an
		    // empty rev element is written instead.
		    if(path.rev!=null) {
			theUsual();
			break;
		    }
		    count=17;
		    loop=true;
		    break;
	        case 13:
		    // Same loop as for forward vias, emitting via elements; an empty array goes straight
		    // to </rev>.
		    if(path.rev.via!=null && path.rev.via.length>arrayPos) {
			theUsual();
                        if(path.rev.via[arrayPos]!=null && path.rev.via[arrayPos].vid != null){
                            Attribute vidattr = new Attribute();
                            vidattr.localName = "vid";
                            vidattr.uri = ROUTING_HEADER_NS; 
                            vidattr.value = path.rev.via[arrayPos].vid;
                            attrs = new Attribute[1];        
                            attrs[0] = vidattr;
                        }
			break;
		    }
		    arrayPos=0;
		    count=16;
		    loop=true;
		    break;
	        case 14:
		    theUsual();
		    content=path.rev.via[arrayPos++].value;
                    if(content != null)
                        break;
                    // no content: close the element right away
	        case 15:
		    theUsual();
                    attrs= null;
                    // Returns to 13 for the next reverse via.
                    count = 13;
                    break;
	        case 16:
		    theUsual();
		    break;
	        case 17:
		    if(path.from!=null) {
			theUsual();
			break;
		    }
		    count=20;
		    loop=true;
		    break;
	        case 18:
		    theUsual();
		    content=path.from;
		    break;
	        case 19:
		    theUsual();
		    break;
                case 20:
		    if(path.id!=null) {
			theUsual();
			break;
		    }
		    count=23;
		    loop=true;
		    break;
                case 21:
		    theUsual();
		    content=path.id;
		    break;
	        case 22:
		    theUsual();
		    break;
                case 23:
		    if(path.relatesTo!=null) {
			theUsual();
			break;
		    }
		    count=26;
		    loop=true;
		    break;
	        case 24:
		    theUsual();
		    content=path.relatesTo;
		    break;
	        case 25:
		    theUsual();
		    break;
	        case 26:
		    // A null fault jumps straight to </path>.
		    if(path.fault!=null) {
			theUsual();
			break;
		    }
		    count=51;
		    loop=true;
		    break;
	        case 50:
		    theUsual();
		    break;
	        case 51:
		    theUsual();
		    break;
	        case 52:
		    // State 1 marks the end of the document; count moves past 52, so any later next()
		    // throws.
		    state=1;
		    count++;
		    break;
		default:
		    throw new TokenizerException("next() after the end of the document!");
		}
	    } while(loop);

	    return state;
	}

	public String getLocalName() throws TokenizerException {
	    if(state==0) throw new TokenizerException("Invalid state.");

	    return localName;
	}

	public String getNamespace() throws TokenizerException {
	    if(state==0) throw new TokenizerException("Invalid state.");

	    // Every element is reported in the routing namespace; only the mustUnderstand attribute
	    // carries its own URI.
	    return ROUTING_HEADER_NS;
	}

	public String getNamespaceForPrefix(String prefix) {
	    return null;
	}

	public QName parseQName(String qname) {return null;}
	public Element getDOMRepresentation(Document doc) throws TokenizerException {throw new UnsupportedOperationException("not supported");}

	public byte currentState() { return state; }

	public String readContent() throws TokenizerException {
	    if(state!=4) throw new TokenizerException("Invalid state.");

	    // Null fields are exposed as empty text rather than null.
	    if(content==null) return "";
	    return content;
	}

	public void readToken(Token tok) throws TokenizerException {
	    if(tok==null) throw new TokenizerException("Null token to fill.");

	    tok.clear();
	    // The token takes the current state as its type; attEnd holds the number of attributes, 0
	    // when there are none.
	    tok.type=state;
	    tok.uri=ROUTING_HEADER_NS;
	    tok.localName=localName;
	    tok.attArr=attrs;
	    if(attrs!=null)
		tok.attEnd=attrs.length;
	    else
		tok.attEnd=0;
	}

	public boolean whitespaceContent() throws TokenizerException {
	    if(state!=4) throw new TokenizerException("Invalid state.");
	    return false;
	}

	public Map getCurrentPrefixMap() { return null;}

	public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack declaredPrefixes) { return 0; }
    }
}

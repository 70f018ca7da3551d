package com.garnetor.wasp.serialization.attachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.Current;

/**
 * Serializer of MessageAttachment values: the body gets an accessor of type swaRef holding
 * "cid:" and the content id (nil when there is none), and the attachment is queued in the call
 * context until the reply writer sends the queue as the parts after the envelope.
 */
public class MessageAttachmentSerializer implements Serializer
{
    public static final QName SWAREF = new QName("http://ws-i.org/profiles/basic/1.1/xsd", "swaRef");

    /** call context key of the queued attachments (a List) */
    private static final String ATTACHMENTS = "wasp.attachments";

    public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos, SerializationContext serContext,
                          SerializationChain chain)
        throws MessageCreatingException
    {
        QName name = serContext.getCurrentMember().getName();
        if (data == null) {
            out.writePrimitive(name, SWAREF, null, arrayPos, null);
            return;
        }
        MessageAttachment attachment = (MessageAttachment)data;
        String id = attachment.getContentId();
        // Angle brackets around the content id are dropped: "<part1>" is written as "cid:part1".
        if (id != null && id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        // The attachment is queued even when it has no content id and the accessor is nil.
        out.writePrimitive(name, SWAREF, (id == null) ? null : "cid:" + id, arrayPos, null);
        Map context = Current.getCallContext().getContextData();
        // The queue is created on the first attachment of the call and keeps the order of
        // serialization.
        List queue = (List)context.get(ATTACHMENTS);
        if (queue == null) {
            queue = new ArrayList();
            context.put(ATTACHMENTS, queue);
        }
        queue.add(attachment);
    }

    /**
     * An attachment is written in place, so it refers to nothing.
     */
    public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain)
    {
    }

    public String getMechanismType()
    {
        return Serializer.MECHANISM_TYPE;
    }

    /**
     * Sends the attachments queued in the calling thread's call context as the next parts of out,
     * through a MessageAttachmentSender made on this thread and run on its own; returns when they
     * are sent.
     */
    public static void sendAttachments(OutputMessage out) throws Exception
    {
        // Removing the queue means it is sent only once, and a later use of the same context
        // starts empty.
        List queue = (List)Current.getCallContext().getContextData().remove(ATTACHMENTS);
        if (queue == null) {
            return;
        }
        MessageAttachmentSender sender = new MessageAttachmentSender(out);
        sender.addAttachments((MessageAttachment[])queue.toArray(new MessageAttachment[queue.size()]));
        // The calling thread waits for the sender to finish. Its failure is rethrown here, on the
        // caller's thread.
        Thread thread = new Thread(sender, "MessageAttachmentSender");
        thread.start();
        thread.join();
        if (sender.exception != null) {
            throw sender.exception;
        }
    }
}

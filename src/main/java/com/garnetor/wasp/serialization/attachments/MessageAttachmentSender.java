/*
 * Writes a batch of message attachments as successive parts of an outgoing message, and implements
 * Runnable so the writing can be handed to another thread. The constructor snapshots the caller's
 * call context by cloning its data map, and run installs that snapshot on whichever thread
 * executes it before writing. addAttachment and addAttachments queue four entries per attachment;
 * run walks them in steps of four, opens a new part for each, sets its headers and copies its
 * stream. A failure is stored in the exception field rather than thrown, because run cannot throw
 * checked exceptions.
 */
package com.garnetor.wasp.serialization.attachments;

import com.garnetor.debug.Category;
import com.garnetor.util.HierarchicalMap;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.webservice.Current;

public class MessageAttachmentSender implements Runnable{
    
    /**
     * Flat list holding four entries per attachment in a fixed order: data, content type, content
     * id, content location; run depends on this stride of four.
     */
    ArrayList attachmentsToSend = new ArrayList();
    OutputMessage outmsg;
    /**
     * Set by run when writing fails; run stops at the first exception, so this holds that one.
     */
    Exception exception;
    /**
     * Call context built in the constructor for run to install on the thread that executes it.
     */
    CallContextImpl cContext;
    private static final Category cat = Category.getCategory("com.garnetor.wasp.serialization.attachments.MessageAttachmentSender");

    public MessageAttachmentSender(OutputMessage out){
        outmsg = out;
        // The data map is cloned while its lock is held, so a concurrent change from the caller's
        // thread does not interleave with the copy; the cast requires the map to be a
        // HierarchicalMap.
        Map old = Current.getCallContext().getContextData();
        Map newcc = null;
        synchronized(old){
            newcc = (Map)((HierarchicalMap)old).clone();
        }
        // Processing type 1 takes the base context data from the service client context; any other
        // value uses the service endpoint context.
        if(Current.getProcessingType() == 1){
            cContext = new CallContextImpl(Current.getServiceClientContext().getContextData());
        }else{
            cContext = new CallContextImpl(Current.getServiceEndpointContext().getContextData());
        }
        // The base data is then replaced with the snapshot cloned above.
        cContext.setContextData(newcc);
    }
    
    /**
     * The getters are read now, so the stream from getData is held open until run copies and
     * closes it.
     */
    public void addAttachment(MessageAttachment attachment) throws IOException{
        attachmentsToSend.add(attachment.getData());
        attachmentsToSend.add(attachment.getContentType());
        attachmentsToSend.add(attachment.getContentId());
        attachmentsToSend.add(attachment.getContentLocation());
    }
    
    public void addAttachments(MessageAttachment[] attachments) throws IOException{
        for(int i = 0; i < attachments.length; i++){
            addAttachment(attachments[i]);
        }
    }
    
    public void run(){
        // Installs the snapshot context on the running thread, so code reached through outmsg sees
        // the caller's call context.
        CurrentImpl current = (CurrentImpl)Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
        current.setCallContext(cContext);
        try{
            for(int i = 0; i < attachmentsToSend.size(); i = i+4){
                InputStream data = (InputStream)attachmentsToSend.get(i);
                String contentType = (String)attachmentsToSend.get(i+1);
                String contentId = (String)attachmentsToSend.get(i+2);
                String contentLocation = (String)attachmentsToSend.get(i+3);
                outmsg.nextPart();
                // A null data stream still produces a part, with headers only and the type
                // application/binary; any content type given for it is ignored.
                if(data == null){
                    outmsg.setContentType("application/binary");
                    if(contentLocation != null){
                        outmsg.setStringHeader("Content-Location",contentLocation);
                    }
                    if(contentId != null){
                        outmsg.setStringHeader("Content-Id",contentId);
                    }
                }else{
                    if(contentType != null){
                        outmsg.setContentType(contentType);
                    }else{
                        outmsg.setContentType("application/binary");
                    }

                    if(contentLocation != null){
                        outmsg.setStringHeader("Content-Location",contentLocation);
                    }
                    if(contentId != null){
                        outmsg.setStringHeader("Content-Id",contentId);
                    }
                    // copyData closes the stream after copying, so each stream sent here is
                    // already closed.
                    copyData(outmsg, data);
                }
            }
            // Closing happens only after every part is written; if any step throws, the message is
            // left unclosed, so a cut-off reply is not ended as if complete.
            outmsg.close();
        }catch(Exception e){
            exception = e;
            // the streams not sent are closed; closing one already sent does nothing
            for(int i = 0; i < attachmentsToSend.size(); i = i+4){
                try{
                    if(attachmentsToSend.get(i) != null) ((InputStream)attachmentsToSend.get(i)).close();
                }catch(IOException ex){
                }
            }
        }
    }
    
    /**
     * Copies in 4096-byte chunks until read returns 0 or less, closes the input whether or not
     * copying succeeds, and flushes the message only after a complete copy.
     */
    private static void copyData(OutputMessage outMessage, InputStream input) throws IOException{
        byte[] buf = new byte[4096];
        int read;
        int wrt = 0;
        try{
            if(input != null){
                while ((read = input.read(buf)) > 0) {
                    outMessage.write(buf, 0, read);
                    wrt+=read;
                }
            }
        }finally{
            input.close();
        }
        outMessage.flush();
    }
    

}

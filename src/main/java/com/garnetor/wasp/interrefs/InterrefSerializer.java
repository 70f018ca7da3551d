/*
 * Serializer for interface references that holds no logic of its own. Each call asks the current
 * runtime whether it is processing on the client or the server side and forwards to a
 * ClientInterrefSerializer or a ServerInterrefSerializer. The two delegates are created lazily, at
 * most one of each per instance, and are kept for all later calls, so a single instance serves
 * both sides. init ignores its configuration.
 */
package com.garnetor.wasp.interrefs;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.Current;

/**
 * Interface reference serialization mechanism.
 * This serializer is capable of serializing interface references.
 * It works on both client and server sides.
 */
public class InterrefSerializer implements Serializer {

    /**
     * Volatile so the unsynchronized first null check in getDelegatedSerializer sees a fully built
     * delegate published by another thread.
     */
    private volatile Serializer delegatedClientSerializer = null;
    private volatile Serializer delegatedServerSerializer = null;

    public void init(Configurable config) {
    }



    /**
     * Returns delegated Serializer, depending on Wasp runtime(client or server).
     */
    private Serializer getDelegatedSerializer() {
        // Resolved on every call rather than cached, because the processing type belongs to the
        // current call context.
        int  processingType = Current.getProcessingType();
        // 2: server runtime
        if (processingType == 2) {
            if (delegatedServerSerializer == null) {
                // Double-checked creation: the lock is the InterrefSerializer Class object, shared
                // by every instance, so two threads racing on the first server call build only one
                // delegate.
                synchronized (interrefSerializerClass == null ? (interrefSerializerClass = classForName("com.garnetor.wasp.interrefs.InterrefSerializer")) :                               interrefSerializerClass) {
                    if (delegatedServerSerializer == null) {
                        delegatedServerSerializer = new ServerInterrefSerializer();
                    }
                }
            }
            return delegatedServerSerializer;
        // 1: client runtime
        } else if (processingType == 1) {
            if (delegatedClientSerializer == null) {
                synchronized (interrefSerializerClass == null ? (interrefSerializerClass = classForName("com.garnetor.wasp.interrefs.InterrefSerializer")) :                               interrefSerializerClass) {
                    if (delegatedClientSerializer == null) {
                        delegatedClientSerializer = new ClientInterrefSerializer();
                    }
                }
            }
            return delegatedClientSerializer;
        }
        // Any processing type other than 1 or 2 ends here.
        throw new RuntimeException("Couldn't determine which type of InterrefSerializer should be used.");
    }



    /**
     * Delegates serialization to real serializator which is switched after runtime.(client or server)
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data,
                          int[] arrayPos, SerializationContext serContext,
                          SerializationChain chain) throws MessageCreatingException {
        getDelegatedSerializer().serialize(dataWriter, data, arrayPos, serContext, chain);
    }



    /**
     * Delegates grabbing references to real serializator which is switched after runtime.(client or server)
     */
    public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain)
                      throws MessageCreatingException {
        getDelegatedSerializer().grabReferences(data, serContext, chain);
    }



    /**
     * Returns mechanism type of serializer.
     */
    public String getMechanismType() {
        // Even the mechanism type depends on the current runtime, so this also throws outside
        // client or server processing.
        return getDelegatedSerializer().getMechanismType();
    }

	/**
	 * Wraps the checked ClassNotFoundException in an error so the caching expressions can call it
	 * inline.
	 */
	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class interrefSerializerClass;

}

package com.garnetor.wasp.client.config;

/**
 * Base config service element.
 */
public interface ServiceConfig {

    /** <code>optional</code> : Name of the service */
    public String getName();
    /**
     * Each optional element has a getter and setter pair; optional getters may return null when
     * the element is absent.
     */
    public void setName(String name);

    /** <code>optional</code> : Name of protocol */
    public String getProtocol();
    public void setProtocol(String protocol);

    /** <code>optional</code> : Encoding style */
    public String getEncoding();
    public void setEncoding(String encoding);

    /** <code>optional</code> : Encoding id */
    public String getEncodingId();
    public void setEncodingId(String encodingId);

    /** <code>optional</code> : Fault serialization */
    public String getFaultSerialization();
    public void setFaultSerialization(String faultSerialization);

    /** <code>optional</code> : Serialization */
    public String getSerialization();
    public void setSerialization(String serialization);
    
    /** <code>optional</code> : Headers */
    public String getHeaders();
    public void setHeaders(String headers);

    /** <code>optional</code> : Handlers */
    public String getHandlers();
    public void setHandlers(String handlers);

    /** <code>optional</code> : Transport interceptors */
    public String getTransportInterceptors();
    public void setTransportInterceptors(String transportInterceptors);

    /** <code>optional</code> : Multi-reference serialization */
    public Boolean isMultirefs();
    public void setMultirefs(Boolean multirefs);

    /** <code>optional</code> : Do not pass instance ids around */
    public Boolean isNoInstanceIDs();
    public void setNoInstanceIDs(Boolean noInstanceIDs);

    /** <code>optional</code> : Do not pass port type mappings around */
    public Boolean isNoPTMappingPassing();
    public void setNoPTMappingPassing(Boolean noPTMappingPassing);

    /** <code>optional</code> : SPI name if any */
    public String getSecurityProvider();
    public void setSecurityProvider(String securityProvider);
    
    /** protocol for asynchronous messages */
    public String getAsyncProtocol();
    public void setAsyncProtocol(String protocol);
    
    /** default timeout for asynchronous calls */
    public Integer getAsyncTimeout();
    public void setAsyncTimeout(Integer timeout);

    /** <code>optional</code> : Enable polymorphic serialization */
    public Boolean isPolymorphismEnabled();
    /**
     * Takes a primitive while isPolymorphismEnabled returns Boolean, so null cannot be stored
     * through this method.
     */
    public void setPolymorphismEnabled(boolean enabled);

    public Listener[] getListeners();
    public void setListeners(Listener[] listeners);
    
    public EnvelopePrefix getEnvelopePrefix();
    public void setEnvelopePrefix(EnvelopePrefix envelopePrefix);

    public Boolean getNamespaceOptimization();
    public void setNamespaceOptimization(Boolean optimizeNamespaces);

    /**
     * Each listener is held only as a string reference, not as an object.
     */
    interface Listener {

        /** <code>required</code> : Reference to a listener */
        public String getRef();
        public void setRef(String ref);

    }

    interface EnvelopePrefix {

        /** <code>required</code> : Text of the envelope prefix */
        public String getValue();
        public void setValue(String value);

    }

}

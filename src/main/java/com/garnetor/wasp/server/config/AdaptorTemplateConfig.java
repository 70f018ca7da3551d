package com.garnetor.wasp.server.config;

/**
 * The adaptor classes of a template; an XML adaptor is optional, a Java adaptor needs one.
 */
public interface AdaptorTemplateConfig
{
    public String getRawAdaptorClass();

    public String getRawAdaptorClassSpace();

    public String getXmlAdaptorClass();

    public String getXmlAdaptorClassSpace();

    /**
     * The Java adaptor writes into the reply the XML adaptor's prepareReply made, hence it needs
     * one.
     */
    public String getJavaAdaptorClass();

    public String getJavaAdaptorClassSpace();
}

package com.garnetor.wasp.config;

/**
 * The EncodingRepository module entry: the encoding id and URI used when none is asked for.
 */
public interface EncodingRepositoryConfig {

    public String getDefaultEncoding();

    public String getDefaultEncodingId();

}

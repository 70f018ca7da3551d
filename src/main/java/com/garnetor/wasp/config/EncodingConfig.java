package com.garnetor.wasp.config;

/**
 * An "encoding" entry: its name is the encoding id, and each "encodingInstance" child, named by
 * its encoding URI, gives the tokenizer and writer classes of that URI.
 */
public interface EncodingConfig {

    public String getName();

    public EncodingInstanceConfig[] getEncodingInstances();

    /**
     * One encoding URI of an encoding: "tokenizer" and "writer" children with a className, and
     * optionally classSpace, poolClassName (com.garnetor.util.ObjectPool), poolSize (20) and
     * defaultSerializationID.
     */
    interface EncodingInstanceConfig {

        public String getName();
        public ClassHolderConfig getTokenizer();
        public ClassHolderConfig getWriter();
        public String getClassSpace();
        public String getPoolClassName();
        /**
         * Integer so that an absent poolSize is null and the default of 20 applies.
         */
        public Integer getPoolSize();
        public String getDefaultSerializationID();

    }

}

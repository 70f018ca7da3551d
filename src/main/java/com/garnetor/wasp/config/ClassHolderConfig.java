package com.garnetor.wasp.config;

/**
 * A config entry naming a class (a module, a tokenizer, a writer).
 */
public interface ClassHolderConfig {

    public String getClassName();

}

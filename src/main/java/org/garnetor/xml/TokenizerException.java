package org.garnetor.xml;

/**
 * Thrown when a tokenizer is used in a wrong state or its input is broken.
 */
public class TokenizerException extends Exception {

    /**
     * Carries only a message; callers fold any cause into its text.
     */
    public TokenizerException(String message) {
        super(message);
    }
}

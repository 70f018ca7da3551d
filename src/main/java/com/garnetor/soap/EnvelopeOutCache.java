package com.garnetor.soap;

/**
 * Cache for the output version of an envelope.
 */
public class EnvelopeOutCache
{
}

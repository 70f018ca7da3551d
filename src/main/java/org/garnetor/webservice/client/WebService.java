package org.garnetor.webservice.client;

/**
 * Marks a client proxy of a web service.
 */
public interface WebService
{
}

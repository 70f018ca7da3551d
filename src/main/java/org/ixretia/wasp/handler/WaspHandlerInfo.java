package org.ixretia.wasp.handler;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * The HandlerInfo of one handler in a chain of the HandlerRepository, with the handler's name
 * (its class name unless the config names it).
 */
public class WaspHandlerInfo extends HandlerInfo
{
    private String name;

    /**
     * The name is kept here, and the class, config and headers go to the JAX-RPC HandlerInfo.
     */
    public WaspHandlerInfo(String name, Class handlerClass, Map config, QName[] headers)
    {
        super(handlerClass, config, headers);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}

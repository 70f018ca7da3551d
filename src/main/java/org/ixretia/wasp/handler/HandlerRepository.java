package org.ixretia.wasp.handler;

import java.util.List;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;

import org.garnetor.config.Configurable;

/**
 * <code>HandlerRepository</code> provides interfaces
 * for maintenance of currently installed and registered
 * JAX-RPC SOAP message handlers.
 * <p/>
 * One <code>HandlerRepository</code> instance allows
 * management of multiple handler chains.
 *
 * @see WaspHandlerInfo
 * @see javax.xml.rpc.handler.HandlerRegistry
 * @xrm.service
 */
public interface HandlerRepository {
    /**
     * The property name for handler repository instance. The value
     * type is org.ixretia.wasp.handler.HandlerRepository
     */
    public static final String HANDLER_REPOSITORY = "wasp.core.jaxrpc_handler_repository";
    
    /**
     * This interface represents one chain of handlers
     * which is understandable and manageable by
     * handler repository implementation.
     */
    public interface HandlerChainRepresentation {

        /**
         * This constant represents the name of predefined
         * handler chain with default client handlers.
         */
        public static final String DEF_CLIENT_HANDLERS = "DefaultClientHandlers";

        /**
         * This constant represents the name of predefined
         * handler chain with default server handlers.
         */
        public static final String DEF_SERVER_HANDLERS = "DefaultServerHandlers";

        /**
         * This method returns the count of handlers
         *
         * @return handlers count
         */
        public int getHandlersCount(); 

        /**
         * This method returns the <code>WaspHandlerInfo</code> on specified position
         * in handler chain
         *
         * @param index the position of handler
         * @return <code>WaspHandlerInfo</code> object
         */
        public WaspHandlerInfo getHandler(int index);


        /**
         * This method returns the javax.xml.rpc.handler.HandlerChain
         * represented by handler representation.
         *
         * @param index ordered number of returned handler chain
         * @param processingType model of handler chain processing
         * @return javax.xml.rpc.handler.HandlerChain chain instance
         */
        public HandlerChain getHandlerChain(int index, int processingType);

        /**
         * This method registers the handler into chain representation.
         *
         * @param handlerInfo the handler information
         * @return position of inserted handler
         */
        public int registerHandler(WaspHandlerInfo handlerInfo);

        /**
         * This method registers the handler into chain representation
         * at the given position.
         *
         * @param handlerInfo the handler information
         * @param position the position of added handler
         * @return position of inserted handler
         */
        public int registerHandler(WaspHandlerInfo handlerInfo,
                                            int position);

        /**
         * This method registers the handler together with a handler instance
         * into chain representation at the given position.
         *
         * @param info the handler information
         * @param instance handler instance which is assigned to this
         * handler chain.
         * @param position the position of added handler
         * @return position of inserted handler
         */
        public int registerHandler(WaspHandlerInfo info, Handler instance, int position);

        /**
         * This method unregisters the <code>WaspHandlerInfo</code>.
         *
         * @param info the handler information
         * @return whether the handler was registered and is unregistered now
         */
        public boolean unregisterHandler(WaspHandlerInfo info);


        /**
         * This method registers list of handlers
         * to this HandlerChainRepresentation.
         *
         * @param holders list of handlers.
         */
        public void registerHandlers(List holders);

        /**
         * This method removes the handler at specific position
         *
         * @param position the position of removed handler
         * @return whether the handler was removed
         */
        public boolean removeHandler(int position);

        /**
         * This method returns the list of WaspHandlerInfo objects represented
         * by chain representation instance.
         * <p/>
         * The order of elements in list is the order of handlers
         * represented by this chain representation.
         *
         * @return list of <code>WaspHandlerInfo</code> objects
         */
        public List getHandlerInfos();

        /**
         * This method returns the list of assigned javax.xml.rpc.handler.Handler
         * objects represented
         * by chain representation instance.
         * <p/>
         * The order of elements in list is the order of handlers
         * represented by this chain representation.
         *
         * @return list of javax.xml.rpc.handler.Handler objects
         */
        public List getHandlers();

        /**
         * This method replaces the registered handlers with the given list
         * of <code>WaspHandlerInfo</code> objects.
         *
         * @param chain new list of <code>WaspHandlerInfo</code> objects
         */
        public void setHandlers(List chain);
        
        /**
         * Registers a handler at the given position.
         *
         * @param holder the handler information
         * @param position the position of added handler
         * @param implicit whether the handler is registered as implicit one
         * @return position of inserted handler
         */
        public int registerHandlerBC(WaspHandlerInfo holder, int position, boolean implicit);
        
        /**
         * Unregisters handlers registered for specified handler name and handler position.
         *
         * @param handlerName handler name
         * @param position position of handler in chain
         */
        public void unregisterHandlerBC(String handlerName, int position);
        
        /**
         * this method returns whether the chain representation for this
         * instance is assigned to service or not.
         * @return whether the chain representation is assigned to service
         */
        public boolean isRegistered();

        /**
         * this method destroys the handler chains which are used
         * by this chain representation. It is called when the chain
         * representation will be no more used.
         */
        public void destroy();
    }

    /**
     * This method returns the named handler chain representation
     * from local repository
     *
     * @param  handlerChainId handler chain ID
     * @return handler chain representation for the given ID
     */
    public HandlerChainRepresentation getHandlerChain(String handlerChainId);

   /**
    * Returns new  handler chain representation.
    * <p/>
    * Default chains can be obtained using the handler chain names
    * {@link HandlerChainRepresentation#DEF_CLIENT_HANDLERS}
    * and {@link HandlerChainRepresentation#DEF_SERVER_HANDLERS}.
    *
    * @return  handler chain representation
    */
    public HandlerChainRepresentation newHandlerChain();

    /**
     * Registers named handler chain to repository.
     *
     * @param handlerChain handler chain to register
     */
    public void registerHandlerChain(Configurable handlerChain);

    /**
     * Unregisters named chain representation.
     *
     * @param handlerChain representation of handler chain to unregister
     */
    public void unregisterHandlerChain(Configurable handlerChain);

    /**
     * Unregisters named chain representation.
     *
     * @param handlerChainName chain handlerchain name
     */
    public void unregisterHandlerChain(String handlerChainName);

    /**
     * Clones handler chain.
     * <p/>
     * The caller is responsible for naming of newly created handler chain.
     *
     * @param handlerChainId id of chain representation being cloned.
     * @return chain representation name
     */
    public String cloneHandlerChain(String handlerChainId);
}

package org.garnetor.webservice.server;

import com.ixretia.wasp.webservice.RegistryImpl;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * In an SOAP invocation an object of this class gives access to the
 * WebService instance
 */
public abstract class WebServiceContext implements ServiceInstanceContext {
    /**
     * Gets context id for the Request.
     * <p/>
     *
     * @return ID of context
     */
    public abstract String getContextId();

    /**
     * Gets WebService instance Configurable.
     * <p/>
     *
     * @return The configuration object
     */
    public abstract Configurable getServiceInstanceConfigurable();

    /**
     * Gets WebService definition Configurable.
     * <p/>
     *
     * @return The configuration object
     */
    public abstract Configurable getServiceConfigurable();

    /**
     * Get root path of the WebService IOR context
     * <p/>
     *
     * @return I.e. /soap or /xmlrpc
     */
    public abstract String getRootPath();

    /**
     * Contains objects stored in context that are not persistent
     * <p/>
     *
     * @return The context data collection
     */
    public abstract Map getContextData();

    /**
     * Gets service life cycle representation
     * <p/>
     *
     * @return Life cycle service
     */
    public abstract LifeCycleService getLifeCycleService();

    /**
     * Logs messages to WebService log.
     * <p/>
     * <p>You can acces the log by this method:
     * <pre>
     * <br>WebServiceContext.getInstance().log( "To be logged" );<br>
     * </pre>
     *
     * @param msg Message to log
     */
    public abstract void log(String msg);

    /**
     * Logs messages to WebService log.
     * <p/>
     * <p>You can acces the log by this method:
     * <pre>
     * <br>WebServiceContext.getInstance().log( "To be logged", throwable );<br>
     * </pre>
     *
     * @param message   Message to log
     * @param throwable Throwable to log
     */
    public abstract void log(String message, Throwable throwable);

    /**
     * Get an instance of WebService context for current thread
     * <p/>
     *
     * @return WebService context instance, or null if there is no service instance context
     */
    public static WebServiceContext getInstance() {
        // Service instance context bound to the calling thread.
        ServiceInstanceContext siCtx = Current.getServiceInstanceContext();
        // There is no context outside a service invocation, so callers must handle a null result.
        if (siCtx == null) {
            return null;
        }

        // The registry is looked up by its interface name and cast to RegistryImpl, because
        // getWebServiceContext is called on RegistryImpl.
        RegistryImpl registry = (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        // The registry is asked with the instance's string form as the key together with the
        // instance itself, so the same instance maps to the same key on each call.
        return registry.getWebServiceContext(siCtx.getServiceInstance().toString(),
                siCtx.getServiceInstance());
    }

    /**
     * Return WebService instance full name
     * <p/>
     *
     * @return The full name
     */
    public abstract String getServiceInstanceName();

    /**
     * Return WebService instance name
     * <p/>
     *
     * @return The name
     */
    public abstract String getServiceName();

    /**
     * Return WebService instance
     * <p/>
     *
     * @return The WebService instance object
     */
    public abstract ServiceInstance getServiceInstance();
}

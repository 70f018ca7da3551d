package org.ixretia.wasp.handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.HandlerChain;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Collection of factory methods for SOAP handler chain
 *
 * @horse.skip
 * @see javax.xml.rpc.handler.HandlerChain
 * @see javax.xml.rpc.handler.HandlerRegistry
 */
public abstract class HandlerChainFactory {

   /**
     * returns <code>HandlerChain </code>
     * <p/>
     * The implementation class is loaded reflectively and its first public
     * constructor is used.
     *
     * @param handlerInfos  list WaspHandlerInfo objects
     * @param currentToRealMap
     * @param instancePool map of handler instances for reusing
     * @param processingType  values defined in <code>HandlerRepository.HandlerChainRepresentation</code>
     * @return  javax.xml.rpc.handler.HandlerChain
     *
     */
    public static HandlerChain newInstance(List handlerInfos, List currentToRealMap, Map instancePool,
                                      int processingType) {
       try {
          // The class is looked up by name, so this package has no compile-time dependency on the
          // implementation. If the class is absent, the ClassNotFoundException is rethrown
          // unchecked below.
          Class handlerChainClass = Class.forName("com.ixretia.jaxrpc.rpc.handler.HandlerChainImpl");
          // getConstructors returns public constructors in no fixed order. The implementation
          // therefore has to expose exactly one public constructor, taking the four arguments
          // below. With none, indexing 0 throws ArrayIndexOutOfBoundsException, which is not
          // caught here.
          Constructor constructor = handlerChainClass.getConstructors()[0];

           // The argument order must match that constructor's parameters. The int is boxed because
           // reflective calls take Objects. A count or type mismatch raises
           // IllegalArgumentException, which is not caught.
           return (HandlerChain) constructor.newInstance(new Object[] {handlerInfos, currentToRealMap,
                instancePool, new Integer(processingType)});
      } catch (InvocationTargetException e) {
         // Every checked reflection failure is turned unchecked, so callers need no throws clause.
         // Here the wrapped exception carries whatever the constructor itself threw.
         throw new RuntimeWrappedException(e);
      } catch (InstantiationException e) {
         throw new RuntimeWrappedException(e);
      } catch (IllegalAccessException e) {
         throw new RuntimeWrappedException(e);
      } catch (ClassNotFoundException e) {
         throw new RuntimeWrappedException(e);
      }
    }

}

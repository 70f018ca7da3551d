/*
 * Resolves, for an encoding id and encoding URI, a record holding two object pools: one of
 * tokenizers and one of token writers. The id selects an inner map keyed by encoding instance
 * name, and lookups match that name against the URI. load reads every top-level "encoding" entry
 * plus the repository defaults, while addEncoding and removeEncoding change the maps at runtime.
 * The get and release methods each resolve the record again, so an object must be released with
 * the same id and URI it was obtained with to return to its own pool. The cached default map and
 * record are cleared by each change to the maps.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.util.Pool;
import com.garnetor.wasp.config.ClassHolderConfig;
import com.garnetor.wasp.config.EncodingConfig;
import com.garnetor.wasp.config.EncodingRepositoryConfig;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Repository for all encodings.
 *
 *
 */
public class EncodingRepository implements com.garnetor.xmlrpc.encoding.EncodingRepository, Module {


    /**
     * Logs lookup failures and per-encoding load errors.
     */
    private static final Category cat = Category.getCategory("com.garnetor.wasp.EncodingRepository");

    /**
     * Configurator.
     */
    Configurator configurator;

    /**
     * Map encoding id -> ( Map uri -> EncodingRecord )
     */
    private HashMap /*<String, Map<String, EncodingRecord>>*/ encodingIdToEncodingMap = new HashMap(47, 0.75f);
    /**
     * Inner map for defaultEncodingId; null means not yet resolved or invalidated by a change.
     */
    private Map /*<String, EncodingRecord>*/ defaultEncodingMap;

    /**
     * Record cached for the SOAP encoding URI under the default id; null until first found.
     */
    private EncodingRecord defaultEncodingRecord;

    /**
     * Default encoding. 
     */
    private String defaultEncodingId;

    /**
     * Default URI for encoding.
     */
    private String defaultEncoding;


    /**
     * Context must already hold the Configurator when this constructor runs.
     */
    public EncodingRepository() {

        this.configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");

    }

    /**
     * Resolution order: a null URI becomes defaultEncoding; a non-null id selects its own map
     * uncached, while a null id uses the cached default map. For example (null, null) looks up
     * defaultEncoding in the map of defaultEncodingId. Any exception raised inside, including the
     * ones thrown here, is logged and replaced by a new NoSuchEncodingException, so callers only
     * ever see that type.
     */
    private EncodingRecord getEncodingRecord(String encodingId, String encodingURI) throws NoSuchEncodingException {
        try {

            // do we know encodingURI
            if (encodingURI == null) {
                // Applies even when an explicit encoding id is given.
                encodingURI = defaultEncoding;
            }

            EncodingRecord encodingRecord = null;

            Map encodingMap;

            // first, we try to find encoding map for encoding id
            if (encodingId != null) {

                // An explicit id bypasses the default caches entirely.
                encodingMap = (Map) encodingIdToEncodingMap.get(encodingId);
                if (encodingMap == null) {
                    throw new NoSuchEncodingException("Encoding with id " + encodingId + " has not been found");
                }

            } else {

                // now we have to get encoding record for default enconding with id = defaultEncodingId
                // and uri either encodingURI or default e.
                if (defaultEncodingMap == null) {

                    // The default map is resolved once and cached until an encoding is added,
                    // loaded or removed.
                    defaultEncodingMap = (Map) encodingIdToEncodingMap.get(defaultEncodingId);
                }
                encodingMap = defaultEncodingMap;

                // Reached when load has not set a valid default id or that id was removed.
                if (encodingMap == null) {
                    throw new NoSuchEncodingException("Default encoding with id " + defaultEncodingId + " has not been found");
                }

                // shortcut and speed
                if (encodingURI == "http://schemas.xmlsoap.org/soap/encoding/") {
                    // If the map lacks this URI the cache stays null, so the lookup is repeated on
                    // every call and ends at the throw below.
                    if (defaultEncodingRecord == null) {
                        defaultEncodingRecord = (EncodingRecord) encodingMap.get(encodingURI);
                    }
                    encodingRecord = defaultEncodingRecord;
                }
            }
            // if not found above
            if (encodingRecord == null) {
                // The URI must equal an instance name given in the encoding configuration.
                encodingRecord = (EncodingRecord)encodingMap.get(encodingURI);
            }

            if (encodingRecord == null) {
                throw new NoSuchEncodingException("No encoding " + encodingId + " for encoding uri " + encodingURI);
            }

            return encodingRecord;

        } catch (Exception e) {
            cat.error("No encoding handlers for [" + encodingId + ", " + encodingURI + "]");
            throw new NoSuchEncodingException("No encoding " + encodingId + " for encoding uri " + encodingURI);
        }

    }

    /**
     * Returns instance of EncodingTokenizer to use.
     */
    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI) throws NoSuchEncodingException {
        // Borrowing and releasing go through the same lookup, so a URI change between the two
        // calls would send the object to a different pool.
        EncodingRecord encodingRecord = getEncodingRecord(encodingId, encodingURI);
        return (EncodingTokenizer) encodingRecord.tokenizerPool.get();
    }

    /**
     * Release given encoding tokenizer back into the pool.
     */
    public void releaseEncodingTokenizer(String encodingId, String encodingURI, EncodingTokenizer tokenizer) throws NoSuchEncodingException {
        EncodingRecord encodingRecord = getEncodingRecord(encodingId, encodingURI);
        encodingRecord.tokenizerPool.release(tokenizer);
    }

    /**
     * Returns instance of EncodingTokenWriter to use.
     */
    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI) throws NoSuchEncodingException {
        EncodingRecord encodingRecord = getEncodingRecord(encodingId, encodingURI);
        return (EncodingTokenWriter) encodingRecord.tokenWriterPool.get();
    }

    /**
     * Release given encoding token writer back into the pool.
     */
    public void releaseEncodingTokenWriter(String encodingId, String encodingURI, EncodingTokenWriter tokenWriter) throws NoSuchEncodingException {
        EncodingRecord encodingRecord = getEncodingRecord(encodingId, encodingURI);
        encodingRecord.tokenWriterPool.release(tokenWriter);
    }

    /**
     * Registers this object as the initial reference for the encoding repository interface, then
     * loads each encoding. An exception from one encoding's loadEncoding is logged and the rest
     * still load. The defaults are read last, so default lookups only work after load completes.
     */
    public void load(Configurable repositoryConfigurable) {

        InitialReferencesRegistrar.addInitialReference("com.garnetor.xmlrpc.encoding.EncodingRepository", this);

        Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");

        Configurable[] encodings = Configurator.getTopEntries("encoding");
        for (int i = 0; i < encodings.length; i++) {
            // The Class object is resolved on first use and kept in a static field; narrowing sits
            // outside the try, so its failure ends load.
            EncodingConfig config = (EncodingConfig) encodings[i].narrow(encodingConfigClass == null ? encodingConfigClass = classForName("com.garnetor.wasp.config.EncodingConfig") : encodingConfigClass);
            try {
                loadEncoding(config, encodings[i]);
            } catch (Exception e) {
                cat.error("Exception in encoding "+config.getName()+" : ", e);
            }
        }

        EncodingRepositoryConfig ec = (EncodingRepositoryConfig)repositoryConfigurable.narrow(encodingRepositoryConfigClass == null ? encodingRepositoryConfigClass = classForName("com.garnetor.wasp.config.EncodingRepositoryConfig") : encodingRepositoryConfigClass);
        // Default URI used whenever a caller passes a null URI.
        defaultEncoding = ec.getDefaultEncoding();
        defaultEncodingId = ec.getDefaultEncodingId();
    }

    /**
     * Adds to an existing inner map for the same encoding name, so an instance whose name is
     * already present replaces the old record. For each instance it gathers tokenizer and writer
     * configuration, resolves the class space, checks the classes, builds the record and
     * optionally sets a default serialization. An exception stops the remaining instances, while
     * records already put stay.
     */
    private void loadEncoding(EncodingConfig config, Configurable rawConfig) throws Exception {

        Map encodingMap = (Map) this.encodingIdToEncodingMap.get(config.getName());
        if (encodingMap == null) {
            encodingMap = new HashMap(11, 0.75f);
            encodingIdToEncodingMap.put(config.getName(), encodingMap);
        }

        EncodingConfig.EncodingInstanceConfig[] instanceConfigs = config.getEncodingInstances();
        for (int instance = 0; instance < instanceConfigs.length; instance++) {

            // parse encoding instance

            Configurable tokenizerConfigurable = null;
            Configurable tokenWriterConfigurable = null;

            // tokenizer
            ClassHolderConfig holderConfig = instanceConfigs[instance].getTokenizer();
            String tokenizerClassName = null;
            String tokenWriterClassName = null;

            // A missing tokenizer is only warned about; its class name stays null and is still
            // passed to EncodingRecord.
            if (holderConfig == null) {

                cat.warn("No encoding tokenizer for "+config.getName()+", instance "+instanceConfigs[instance].getName());

            } else {

                tokenizerConfigurable = Configurator.getConfigurable(holderConfig);
                tokenizerClassName = holderConfig.getClassName();
            }

            // tokenWriter
            holderConfig = instanceConfigs[instance].getWriter();
            if (holderConfig == null) {
                cat.warn("No encoding writer for "+config.getName()+", instance "+instanceConfigs[instance].getName());
            } else {
                tokenWriterConfigurable = Configurator.getConfigurable(holderConfig);
                tokenWriterClassName = holderConfig.getClassName();
            }

            // class space
            String classSpaceName = instanceConfigs[instance].getClassSpace();
            // The class space is looked up relative to the raw configuration's reference location.
            ClassSpace classSpace =  ClassSpaceHelper.getClassSpace(classSpaceName, rawConfig.getReferenceLocation());
            if (classSpace == null) {
                throw new RuntimeException("Could not find class space '"+classSpaceName+"' for encoding "+config.getName()+", instance "+instanceConfigs[instance].getName());
            }

            // instantiate tokenizer class
            EncodingTokenizer tokenizer = null;
            // This instance serves only as a check; a null result is logged and loading continues,
            // and the pools later build their own instances.
            if (tokenizerClassName != null) {
                tokenizer = (EncodingTokenizer) classSpace.createInstance(encodingTokenizerClass == null ? encodingTokenizerClass = classForName("org.garnetor.xmlrpc.encoding.EncodingTokenizer") : encodingTokenizerClass, tokenizerClassName);
                if (tokenizer == null) {
                    cat.error("Could not access encoding tokenizer "+tokenizerClassName+" in class space "+classSpaceName);
                }
            }

            // instantiate tokenwriter class
            EncodingTokenWriter writer = null;
            if (tokenWriterClassName != null) {
                writer = (EncodingTokenWriter) classSpace.createInstance(encodingTokenWriterClass == null ? encodingTokenWriterClass = classForName("org.garnetor.xmlrpc.encoding.EncodingTokenWriter") : encodingTokenWriterClass, tokenWriterClassName);
                if (writer == null) {
                    cat.error("Could not access encoding token writer "+tokenWriterClassName+" in class space "+classSpaceName);
                }
            }

            String poolClassName = instanceConfigs[instance].getPoolClassName();
            if (poolClassName == null) {
                // Without a configured pool class, com.garnetor.util.ObjectPool is used, with 20
                // objects when no size is given.
                poolClassName = "com.garnetor.util.ObjectPool";
            }

            Integer poolSizeInteger = instanceConfigs[instance].getPoolSize();
            int poolSize;
            if (poolSizeInteger == null) {
                // With no configured size, each of the two pools is initialised with 20 objects.
                poolSize = 20;
            } else {
                poolSize = poolSizeInteger.intValue();
            }

            // The key is the instance name, which getEncodingRecord compares with the encoding
            // URI; the record constructor's class loading and pool creation exceptions propagate
            // out of here.
            encodingMap.put(instanceConfigs[instance].getName(),
                            new EncodingRecord(
                            tokenizerClassName,
                            tokenWriterClassName,
                            tokenizerConfigurable,
                            tokenWriterConfigurable,
                            classSpace,
                            poolClassName,
                            poolSize));

            String defaultSerialization = instanceConfigs[instance].getDefaultSerializationID();
            if (defaultSerialization != null) {
                // The serialization repository learns the default serialization for this instance
                // name.
                SerializationRepositoryImpl serializationRepository = (SerializationRepositoryImpl)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
                serializationRepository.setDefaultEncoding(instanceConfigs[instance].getName(), defaultSerialization);
            }
        }
        // a new or replaced instance must be seen by default lookups
        defaultEncodingMap = null;
        defaultEncodingRecord = null;

    }

    public void init() {
    }

    public void destroy() {
    }

    /**
     * Unlike load, a failure here is rethrown wrapped in RuntimeWrappedException rather than
     * logged.
     */
    public void addEncoding(Configurable config) {
        try {

            EncodingConfig encodingConfig = (EncodingConfig) config.narrow(encodingConfigClass == null ? encodingConfigClass = classForName("com.garnetor.wasp.config.EncodingConfig") : encodingConfigClass);
            loadEncoding(encodingConfig, config);

        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void removeEncoding(String name) {
        // Drops every instance of the id; later releases of objects borrowed from it fail with
        // NoSuchEncodingException because the record is gone.
        encodingIdToEncodingMap.remove(name);
        defaultEncodingMap = null;
        defaultEncodingRecord = null;
    }

    /**
     * inner class - holds one record for each encoding configured.
     */
    class EncodingRecord {

        /**
         * Configurator of the tokenizer and serializer.
         */
        Configurable config;

        /**
        * Tokenizer pool.
        */
        Pool tokenizerPool;

        /**
         * TokenWriter pool.
         */
        Pool tokenWriterPool;

        /**
         * Loads the pool class from the wasp root class space, where it must implement Pool, and
         * the tokenizer and writer classes from the encoding's class space. Both pools use the
         * same pool class and size, and each gets a ClassInstantiator bound to its class and
         * configuration.
         */
        EncodingRecord(String tokenizerClassName,
                       String tokenWriterClassName,
                       Configurable tokenizerConfigurable,
                       Configurable tokenWriterConfigurable,
                       ClassSpace classSpace,
                       String poolClassName,
                       int poolSize
            ) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

            ClassSpace waspRoot = ClassSpaceHelper.getWaspClassSpace();

            Class poolClass = waspRoot.getClass(poolInterfaceClass == null ? poolInterfaceClass = classForName("com.garnetor.util.Pool") : poolInterfaceClass, poolClassName);

            Class /*<EncodingTokenizer>*/ clazz = classSpace.getClass(encodingTokenizerClass == null ? encodingTokenizerClass = classForName("org.garnetor.xmlrpc.encoding.EncodingTokenizer") : encodingTokenizerClass, tokenizerClassName);
            // A separate pool instance is created for each of the two roles.
            tokenizerPool = (Pool) poolClass.newInstance();
            tokenizerPool.init(new ClassInstantiator(clazz, tokenizerConfigurable), poolSize);

            clazz = classSpace.getClass(encodingTokenWriterClass == null ? encodingTokenWriterClass = classForName("org.garnetor.xmlrpc.encoding.EncodingTokenWriter") : encodingTokenWriterClass, tokenWriterClassName);
            tokenWriterPool = (Pool) poolClass.newInstance();
            tokenWriterPool.init(new ClassInstantiator(clazz, tokenWriterConfigurable), poolSize);
        }

        /**
         * Factory that the pool calls whenever it needs a new object.
         */
        class ClassInstantiator implements Pool.Factory {
            Class /*<?>*/ clazz;
            Configurable config;

            public ClassInstantiator(Class /*<?>*/ clazz, Configurable config) {
                this.clazz = clazz;
                this.config = config;
            }

            /**
             * Creates the object with its no-argument constructor and initialises it with the
             * stored configuration; the tokenizer check comes first, so a class implementing both
             * interfaces gets only the tokenizer init.
             */
            public Object getNewInstance() {

                try {
                    Object ret = clazz.newInstance();

                    if (ret instanceof EncodingTokenizer) {
                        ((EncodingTokenizer)ret).init(config);
                    } else if (ret instanceof EncodingTokenWriter) {
                        ((EncodingTokenWriter)ret).init(config);
                    } else {
                        // A class that is neither a tokenizer nor a writer cannot be pooled here.
                        throw new RuntimeException ("Do not know how to initialize class "+clazz);
                    }

                    return ret;

                } catch (IllegalAccessException e) {
                    // Checked reflection exceptions are wrapped so the factory method declares
                    // none.
                    throw new org.garnetor.util.RuntimeWrappedException(e);
                } catch (InstantiationException e) {
                    throw new org.garnetor.util.RuntimeWrappedException(e);
                }
            }
        }
    }

    /**
     * Class objects filled lazily by classForName on first use and shared by every instance.
     */
    static Class encodingConfigClass;
    static Class encodingRepositoryConfigClass;
    static Class encodingTokenizerClass;
    static Class encodingTokenWriterClass;
    static Class poolInterfaceClass;



    /**
     * ClassNotFoundException becomes NoClassDefFoundError, an Error, so the catch (Exception)
     * blocks in load and addEncoding do not intercept it.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}

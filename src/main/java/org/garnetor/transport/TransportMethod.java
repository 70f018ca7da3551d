package org.garnetor.transport;

/**
 * The methods a connection can be opened with; one instance each, compared with ==.
 */
public final class TransportMethod
{
    public static final TransportMethod POST = new TransportMethod("POST");
    public static final TransportMethod GET = new TransportMethod("GET");
    /**
     * One constant per method; the private constructor keeps these four the only instances, so ==
     * compares them.
     */
    public static final TransportMethod PUT = new TransportMethod("PUT");
    public static final TransportMethod DELETE = new TransportMethod("DELETE");

    private String name;

    private TransportMethod(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        // The method name as sent, e.g. "POST".
        return name;
    }
}

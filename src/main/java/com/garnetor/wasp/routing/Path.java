package com.garnetor.wasp.routing;

/**
 * A WS-Routing path: the message id, what it relates to, and the forward and reverse vias.
 * Stored in the call context under "routing.current.path".
 */
public class Path
{
    public String id;
    public String relatesTo;
    public String action;
    public String to;
    public String from;
    /**
     * fwd, rev and fault are unset (null) until assigned; each Vias holds its own array.
     */
    public Vias fwd;
    public Vias rev;
    public Fault fault;

    public static class Vias
    {
        public Via[] via;
    }

    public static class Via
    {
        public String value;
        public String vid;
    }

    public static class Fault
    {
    }
}

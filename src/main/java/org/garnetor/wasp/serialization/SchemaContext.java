package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * A walk through the members of schema types: the current member, entered to walk the members
 * of its type, one after the other.
 */
public interface SchemaContext
{
    /**
     * The member that nextSchemaConstruct last returned, and the one enterCurrentMember enters.
     */
    public Member getCurrentMember();

    /**
     * Enters the type of the current member, before its first member; the returned state goes
     * back to leave.
     */
    public State enterCurrentMember() throws MessageCreatingException;

    /**
     * Moves to the next member of the entered type and returns it; null after the last.
     */
    public Member nextSchemaConstruct() throws MessageCreatingException;

    /**
     * Goes back to where enterCurrentMember was called.
     */
    public void leave(State state);

    /**
     * The position of a walk, as enterCurrentMember found it.
     */
    public static class State
    {
        /**
         * The fields are final, so a state handed back to leave holds the position as found,
         * whatever nested walks did since.
         */
        public final Member member;
        public final Type type;
        public final int index;

        public State(Member member, Type type, int index)
        {
            this.member = member;
            this.type = type;
            this.index = index;
        }
    }
}

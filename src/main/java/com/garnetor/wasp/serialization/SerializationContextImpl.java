/*
 * Keeps a cursor over a schema tree for serializers. enterCurrentMember descends into the current
 * member's type, each nextSchemaConstruct moves to that type's next member, and leave, given the
 * state enter returned, restores the cursor one level up, so calls must nest in that order.
 * Objects registered as references are keyed by identity.
 */
package com.garnetor.wasp.serialization;

import java.util.IdentityHashMap;
import java.util.Map;

import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * The serialization context of one message, walking from a root member.
 */
public class SerializationContextImpl implements SerializationContext
{
    private Member member;
    private Type type;
    /**
     * Starts at -1 so the first nextSchemaConstruct lands on subconstruct 0.
     */
    private int index = -1;

    /** object -> its schema type, of the objects the message refers to */
    private Map references = new IdentityHashMap();

    public SerializationContextImpl(Member root)
    {
        member = root;
    }

    public Member getCurrentMember()
    {
        return member;
    }

    public State enterCurrentMember()
    {
        State state = new State(member, type, index);
        type = (member == null) ? null : member.getType();
        index = -1;
        return state;
    }

    public Member nextSchemaConstruct()
    {
        SchemaConstruct[] members = (type == null) ? new SchemaConstruct[0] : type.getSubconstructs();
        index++;
        // Past the last subconstruct, on one that is not a Member, or when there is no type, the
        // current member becomes null.
        member = (index < members.length && members[index] instanceof Member) ? (Member) members[index] : null;
        return member;
    }

    public void leave(State state)
    {
        member = state.member;
        type = state.type;
        index = state.index;
    }

    public void registerReference(Object data, Type type)
    {
        references.put(data, type);
    }
}

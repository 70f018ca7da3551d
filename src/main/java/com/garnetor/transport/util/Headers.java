package com.garnetor.transport.util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Message headers in the order they were first set. Names match ignoring case.
 */
public class Headers
{
    private ArrayList names;
    private ArrayList values;

    public Headers(int capacity)
    {
        names = new ArrayList(capacity);
        values = new ArrayList(capacity);
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < names.size(); i++)
        {
            // name must not be null.
            if (name.equalsIgnoreCase((String) names.get(i)))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sets the header, replacing a value it already has.
     */
    public void set(String name, String value)
    {
        int i = indexOf(name);

        if (i == -1)
        {
            names.add(name);
            values.add(value);
        }
        else
        {
            // A replaced value keeps the header's original position.
            values.set(i, value);
        }
    }

    public String get(String name)
    {
        int i = indexOf(name);

        return (i == -1) ? null : (String) values.get(i);
    }

    public void remove(String name)
    {
        int i = indexOf(name);

        if (i != -1)
        {
            // names and values are removed together so their indexes stay aligned.
            names.remove(i);
            values.remove(i);
        }
    }

    /**
     * Reads header lines up to the empty line that ends them. A line starting with a space or
     * tab continues the previous value; a repeated name gets the values joined by ", ".
     */
    public void read(ReadLine line) throws IOException
    {
        String last = null;

        // Stops at the empty line (length 0); an early end of stream throws EOFException from
        // ReadLine.
        while (line.read() > 0)
        {
            String text = line.getString();

            // A continuation line is joined with one space. Before any header (last null), it is
            // parsed as an ordinary line instead.
            if (((text.charAt(0) == ' ') || (text.charAt(0) == '\t')) && (last != null))
            {
                set(last, get(last) + " " + text.trim());

                continue;
            }

            int colon = text.indexOf(':');

            // A colon at index 0 means an empty name, which is rejected like a line with no colon.
            if (colon <= 0)
            {
                throw new IOException("Malformed header line: " + text);
            }

            String name = text.substring(0, colon).trim();
            String value = text.substring(colon + 1).trim();
            // Repeated names keep the position of their first line, e.g. "Accept: a" then "Accept:
            // b" gives "a, b".
            String old = get(name);

            set(name, (old == null) ? value : (old + ", " + value));
            last = name;
        }
    }

    /**
     * Writes each header as <code>Name: value</code> CRLF, then the empty line ending them.
     */
    public void write(WriteLine line) throws IOException
    {
        for (int i = 0; i < names.size(); i++)
        {
            line.write(names.get(i) + ": " + values.get(i), true);
        }

        line.write("", true);
    }
}

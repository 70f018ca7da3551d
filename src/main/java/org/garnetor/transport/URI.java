/*
 * Parses a URL once into scheme, user info, host, port, path and a list of raw query pairs, then
 * rebuilds the text from those parts on demand. setLocation and setParameter change the path and
 * query in place, and equals and hashCode compare the rebuilt string. A fragment after '#' is cut
 * off during parsing and never stored.
 */
package org.garnetor.transport;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parsed form of <code>scheme://[userinfo@]host[:port][path][?query]</code>. The query is
 * kept as its raw <code>name=value</code> pairs, so a parsed URL is rebuilt unchanged;
 * setParameter adds or replaces a pair, URL-encoded.
 */
public class URI
{
    private String scheme;
    private String userInfo;
    private String host;
    /**
     * -1 means the URL gave no port, and toExternalForm then writes none.
     */
    private int port = -1;
    private String path;
    /**
     * Raw (still encoded) query pairs, in order.
     */
    private List parameters = new ArrayList();

    public URI(String url) throws MalformedURLException
    {
        int colon = url.indexOf("://");

        // 0 means an empty scheme, as in "://host"; -1 means there is no "://" at all.
        if (colon <= 0)
        {
            throw new MalformedURLException("No scheme in URL: " + url);
        }

        // Lower-cased so that "HTTP" and "http" rebuild and compare alike.
        scheme = url.substring(0, colon).toLowerCase();

        int start = colon + 3;
        int end = start;

        // The authority ends at the first '/', '?' or '#', or at the end of the text.
        while ((end < url.length()) && ("/?#".indexOf(url.charAt(end)) == -1))
        {
            end++;
        }

        String authority = url.substring(start, end);
        // The split is at the last '@', so user info may itself contain '@'; for example,
        // "a@b@host" gives user info "a@b".
        int at = authority.lastIndexOf('@');

        if (at != -1)
        {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }

        int portColon = authority.lastIndexOf(':');

        // A ':' with a ']' after it lies inside an IPv6 literal: "[::1]:80" yields port 80, but
        // "[::1]" has no port.
        if ((portColon != -1) && (authority.indexOf(']', portColon) == -1))
        {
            try
            {
                port = Integer.parseInt(authority.substring(portColon + 1));
            }
            catch (NumberFormatException e)
            {
                throw new MalformedURLException("Bad port in URL: " + url);
            }

            authority = authority.substring(0, portColon);
        }

        if (authority.length() == 0)
        {
            throw new MalformedURLException("No host in URL: " + url);
        }

        host = authority;

        int hash = url.indexOf('#', end);

        setLocation(url.substring(end, (hash == -1) ? url.length() : hash));
    }

    public URI(URI uri)
    {
        scheme = uri.scheme;
        userInfo = uri.userInfo;
        host = uri.host;
        port = uri.port;
        path = uri.path;
        // Copied into this URI's own list, so changing this copy's query leaves the source
        // unchanged.
        parameters.addAll(uri.parameters);
    }

    public String getScheme()
    {
        return scheme;
    }

    public String getUserInfo()
    {
        return userInfo;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * The port, or -1 when the URL names none.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * The path without the query; "" when the URL has none.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * The request target: the path and the query.
     */
    public String getLocation()
    {
        if (parameters.isEmpty())
        {
            return path;
        }

        StringBuffer sb = new StringBuffer(path);

        for (int i = 0; i < parameters.size(); i++)
        {
            // The first pair follows '?' and each later one follows '&'.
            sb.append((i == 0) ? '?' : '&').append(parameters.get(i));
        }

        return sb.toString();
    }

    /**
     * Replaces the path and the query by location, which may carry a query after '?'.
     */
    public void setLocation(String location)
    {
        // Cleared first, so a location without '?' leaves no query at all.
        parameters.clear();

        int question = location.indexOf('?');

        if (question == -1)
        {
            path = location;

            return;
        }

        path = location.substring(0, question);

        String query = location.substring(question + 1);
        int pos = 0;

        while (pos <= query.length())
        {
            int amp = query.indexOf('&', pos);

            if (amp == -1)
            {
                amp = query.length();
            }

            // Empty pieces are skipped: "x=1&&y=" gives "x=1" and "y=", and a lone '?' adds no
            // pair and disappears on rebuild.
            if (amp > pos)
            {
                parameters.add(query.substring(pos, amp));
            }

            // Stepping past the last '&' to length+1 ends the loop.
            pos = amp + 1;
        }
    }

    /**
     * Sets the query parameter, replacing the first one of that name; a null value leaves the
     * name alone, without '='.
     */
    public void setParameter(String name, String value)
    {
        // Both name and value are form-encoded in UTF-8; for example, ("a b", "c&d") gives
        // "a+b=c%26d".
        String pair = (value == null) ? encode(name) : (encode(name) + "=" + encode(value));
        int i = indexOfParameter(name);

        if (i == -1)
        {
            parameters.add(pair);
        }
        else
        {
            parameters.set(i, pair);
        }
    }

    private int indexOfParameter(String name)
    {
        for (int i = 0; i < parameters.size(); i++)
        {
            String pair = (String) parameters.get(i);
            int eq = pair.indexOf('=');

            // The stored name is decoded before comparing, so a raw "a%20b=1" matches the name "a
            // b". Only the first match is returned, and any later duplicates stay in the list.
            if (name.equals(decode((eq == -1) ? pair : pair.substring(0, eq))))
            {
                return i;
            }
        }

        return -1;
    }

    public String toExternalForm()
    {
        StringBuffer sb = new StringBuffer(scheme).append("://");

        if (userInfo != null)
        {
            sb.append(userInfo).append('@');
        }

        sb.append(host);

        if (port >= 0)
        {
            sb.append(':').append(port);
        }

        return sb.append(getLocation()).toString();
    }

    public String toString()
    {
        return toExternalForm();
    }

    public boolean equals(Object o)
    {
        return (o instanceof URI) && toExternalForm().equals(((URI) o).toExternalForm());
    }

    public int hashCode()
    {
        return toExternalForm().hashCode();
    }

    private static String encode(String s)
    {
        try
        {
            // UTF-8 is a charset every JVM must support, so this catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            // a pair that is not valid URL encoding is compared as it stands
            return s;
        }
    }
}

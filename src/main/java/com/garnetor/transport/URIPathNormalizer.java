/*
 * Rewrites a slash-separated path by dropping "." segments, cancelling each ".." against the
 * nearest kept segment before it, and merging repeated slashes; it can also check whether a path
 * already has that form.
 */
package com.garnetor.transport;

public class URIPathNormalizer
{
    /**
     * Returns path unchanged when no rewrite is needed. Otherwise it rebuilds the path, keeping a
     * leading '/' and writing '/' after each kept segment, so "a/./b/../c" becomes "a/c/". An
     * empty path comes back unchanged.
     */
    public static String normalize(String path)
    {
        boolean normalized = true;
        int segments = 0;
        int pos;
        int slash;

        // Scanning backwards counts the non-empty segments and marks the path for rewriting when
        // an empty segment lies between slashes; a single trailing '/' is allowed. For example,
        // "a//b" has two segments and is rewritten.
        for (pos = path.length() - 1; pos >= 0; pos = slash - 1)
        {
            slash = path.lastIndexOf('/', pos);

            if (slash == -1)
            {
                segments++;
            }
            else if (slash == pos)
            {
                if (pos != path.length() - 1)
                {
                    normalized = false;
                }
            }
            else
            {
                segments++;
            }
        }

        int[] segmentsPos = new int[segments];
        char[] seq = new char[path.length()];
        int segment;

        path.getChars(0, seq.length, seq, 0);
        segment = 0;
        pos = 0;

        // Records each segment's start index from left to right, giving the same count as the
        // first pass.
        while (pos < seq.length)
        {
            while ((pos < seq.length) && (seq[pos] == '/'))
            {
                pos++;
            }

            if (pos < seq.length)
            {
                segmentsPos[segment++] = pos;

                while ((pos < seq.length) && (seq[pos] != '/'))
                {
                    pos++;
                }
            }
        }

        for (segment = 0; segment < segments; segment++)
        {
            pos = segmentsPos[segment];

            if (seq[pos++] != '.')
            {
                continue;
            }

            // A lone "." is dropped.
            if ((pos == seq.length) || (seq[pos] == '/'))
            {
                segmentsPos[segment] = -1;
                normalized = false;

                continue;
            }

            if ((seq[pos++] != '.') ||
                ((pos != seq.length) && (seq[pos] != '/')))
            {
                continue;
            }

            // A ".." removes itself and the nearest kept segment before it; with nothing kept
            // before it, it stays.
            for (int i = segment - 1; i >= 0; i--)
            {
                if (segmentsPos[i] != -1)
                {
                    // An uncancelled ".." stops cancellation, so leading ".." segments survive.
                    // A later segment follows it, so its third character is there.
                    if ((seq[segmentsPos[i]] == '.') && (seq[segmentsPos[i] + 1] == '.') &&
                        (seq[segmentsPos[i] + 2] == '/'))
                    {
                        break;
                    }

                    segmentsPos[i] = -1;
                    segmentsPos[segment] = -1;
                    normalized = false;

                    break;
                }
            }
        }

        if (normalized)
        {
            return path;
        }

        // The rewrite can reuse the same array because segments are only dropped and slashes only
        // merged, so the write position never passes the segment being read.
        pos = (seq[0] == '/') ? 1 : 0;

        for (segment = 0; segment < segments; segment++)
        {
            int seg = segmentsPos[segment];

            if (seg != -1)
            {
                for (int i = seg;
                        (i < seq.length) && (seq[i] != '/'); i++)
                {
                    seq[pos++] = seq[i];
                }

                seq[pos++] = '/';
            }
        }

        // If every segment cancels, "/a/.." gives "/" and "a/.." gives an empty string.
        return new String(seq, 0, pos);
    }

    /**
     * Rejects "//" and "." segments. A ".." is accepted only as the first segment, or after another
     * "..".
     */
    public static boolean isNormalized(String path)
    {
        if (path.lastIndexOf("//") > -1)
        {
            return false;
        }

        if (path.equals(".") || path.startsWith("./") ||
            path.endsWith("/.") || (path.lastIndexOf("/./") > -1))
        {
            return false;
        }

        int len = path.length();
        int pos = -1;

        // A trailing "/.." has no following slash, so its position is set here to be checked
        // first.
        if (path.endsWith("/.."))
        {
            pos = len - 3;
        }

        len = path.length() - 1;

        // Walks each "/../" from the end. One is accepted at index 0, at index 2 after a leading
        // "..", or right after another "/..", so "../../a" passes and "a/../b" fails.
        while (len > 0)
        {
            if (pos == -1)
            {
                pos = path.lastIndexOf("/../", len);
            }

            if ((pos != 2 || !path.startsWith("..")) && pos > 0 &&
                (pos < 3 || !path.regionMatches(pos - 3, "/..", 0, 3)))
            {
                return false;
            }

            len = pos - 1;
            pos = -1;
        }

        return true;
    }
}

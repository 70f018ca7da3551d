/*
 * Checks request-path normalization as the HTTP server applies it, over a table of input and
 * expected paths. It also checks, for each path, that isNormalized is true exactly when normalize
 * would return the path unchanged.
 */
package com.garnetor.transport;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rule the HTTP server applies to request paths: isNormalized(p) ? p : normalize(p).
 */
public class URIPathNormalizerTest
{
    static String serverPath(String path)
    {
        return URIPathNormalizer.isNormalized(path) ? path : URIPathNormalizer.normalize(path);
    }

    @Test
    public void requestPathsAreNormalized()
    {
        // Paths that normalization changes come out with a trailing slash, for example "/a/./b"
        // gives "/a/b/". Paths where ".." would climb above the root are kept as they are.
        String[][] cases = {
            {"/a/b", "/a/b"}, {"/a/b/", "/a/b/"}, {"/", "/"},
            {"/a/./b", "/a/b/"}, {"/a//b", "/a/b/"}, {"/a/b/../c", "/a/c/"},
            {"/a/..", "/"}, {"/a/.b/../c", "/a/c/"}, {"/.b/..", "/"}, {"/x/../y", "/y/"}, {"/ab/../c/.", "/c/"},
            {"/../a", "/../a"}, {"/../../a", "/../../a"}, {"../../a", "../../a"}};
        for (int i = 0; i < cases.length; i++)
        {
            assertEquals(cases[i][0], cases[i][1], serverPath(cases[i][0]));
            // isNormalized agrees with what normalize does
            assertEquals(cases[i][0], URIPathNormalizer.normalize(cases[i][0]).equals(cases[i][0]),
                URIPathNormalizer.isNormalized(cases[i][0]));
        }
    }
}

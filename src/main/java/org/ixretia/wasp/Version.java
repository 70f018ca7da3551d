package org.ixretia.wasp;

/**
 *  A software metadata.
 */

public class Version {
    public static final String productName = "WASP";
    public static final String codeName = "Vendor WASP Server for Java";
    public static final String build = "WSJ-4.7.1-20040630-1144";
    public static final String implVersion = "4.7.1";
    public static final String ifaceVersion = "4.7.1";
    // server info
    public static final String javaVersion = System.getProperty("java.version");
    public static final String osName = System.getProperty("os.name");
    public static final String osVersion = System.getProperty("os.version");

    /**
     * The shape is codeName/implVersion (Java/javaVersion; osName/osVersion), so a missing system
     * property shows as null.
     */
    private static final String version = codeName + "/" + implVersion + " "
            + "(Java/" +javaVersion+"; "+osName+"/"+osVersion+")";

    /**
     * Three lines joined by newlines, with the last two indented five spaces.
     */
    private static final String description = codeName + " (build "+ build + ")\n"
            + "     interface version " + ifaceVersion + "\n"
            + "     implementation version " + implVersion;

    private static final String copyright = "Copyright (c) 2001-2003 Vendor Corp., http://www.vendor.example/";

    public static String getVersion() {
        return version;
    }

    public static String getVersionDescription() {
        return description;
    }

    public static String getCopyright() {
        return copyright;
    }

}

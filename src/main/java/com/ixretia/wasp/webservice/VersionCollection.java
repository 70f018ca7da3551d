package com.ixretia.wasp.webservice;

/**
 * The older implementation versions of an endpoint, which VersioningInstanceSelector may pick
 * for a call; no versions are configured, so the Dispatcher passes none.
 */
public class VersionCollection
{
}

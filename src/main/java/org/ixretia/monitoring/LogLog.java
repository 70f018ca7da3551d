package org.ixretia.monitoring;

/**
 * Internal error output of the monitoring code, through log4j's own LogLog.
 */
public class LogLog extends org.apache.log4j.helpers.LogLog {
}

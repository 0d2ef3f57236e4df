/*
 * Severity levels for QuickLog; NONE suppresses all output.
 */
package com.nordetia.quicklog;

public enum Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    WTF,
    NONE
}

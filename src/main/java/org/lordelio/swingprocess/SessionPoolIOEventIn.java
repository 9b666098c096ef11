package org.lordelio.swingprocess;

/**
 * Events the session pool sends to an application process.
 */
public enum SessionPoolIOEventIn {
    launch, connect, steal, disconnect, kill, recover, ping
}

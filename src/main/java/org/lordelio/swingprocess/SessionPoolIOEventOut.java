package org.lordelio.swingprocess;

/**
 * Events an application process sends to the session pool.
 */
public enum SessionPoolIOEventOut {
    exiting, disconnected, connected, launched, alive
}

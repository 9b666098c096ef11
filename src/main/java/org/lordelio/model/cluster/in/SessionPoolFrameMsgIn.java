package org.lordelio.model.cluster.in;

/**
 * A frame from the session pool to a server.
 */
public class SessionPoolFrameMsgIn {
}

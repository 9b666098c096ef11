package org.lordelio.model.cluster.out;

/**
 * A frame from a server to the session pool.
 */
public class SessionPoolFrameMsgOut {
}

/*
 * Lists the states a Swing process can be in, including launch, prelaunch and kill requests.
 */
package org.lordelio.sessionpool.api.service.swingprocess;

public enum SwingProcessStatus {
    NEW, STARTED, LAUNCH_REQUESTED, LAUNCHED, PRELAUNCH_REQUESTED, PRELAUNCHED, KILL_REQUESTED
}

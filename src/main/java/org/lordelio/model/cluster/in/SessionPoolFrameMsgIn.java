/*
 * Carries the pool's side of a frame: its settings plus one snapshot per application instance,
 * which the connector writes as JSON to the servers. Each Instance copies its values from a live
 * process when it is built, so a change to the process after that shows only in the next frame.
 */
package org.lordelio.model.cluster.in;

import java.util.List;

import org.lordelio.sessionpool.api.service.sessionpool.SessionPoolInfo;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcess;
import org.lordelio.sessionpool.api.service.swingprocess.SwingProcessStatus;

/**
 * A frame from the session pool to a server, sent as JSON: the pool's settings and its instances.
 */
public class SessionPoolFrameMsgIn {
    private SessionPoolInfo sessionPoolInfo;
    /**
     * Filled by SessionPoolImpl.sendServersUpdate with one entry per process the process service
     * keeps, including ones already marked KILL_REQUESTED.
     */
    private List<Instance> instances;

    public static class Instance {
        private String id;
        private String path;
        private SwingProcessStatus status;
        private boolean idle;
        private String userId;
        private String ownerId;
        private long startedAt;
        private boolean resilient;

        private Instance() {
            // read back by Jackson
        }

        /**
         * Reads every field once, at the moment the update is built; a status or idle change made
         * to the process afterwards reaches the servers only with the next update.
         */
        public Instance(SwingProcess process) {
            this.id = process.getInstanceId();
            this.path = process.getPath();
            this.status = process.getStatus();
            this.idle = process.isIdle();
            this.userId = process.getUserId();
            this.ownerId = process.getOwnerId();
            this.startedAt = process.getStartedAt();
            this.resilient = process.isResilient();
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        public SwingProcessStatus getStatus() {
            return status;
        }

        public boolean isIdle() {
            return idle;
        }

        public String getUserId() {
            return userId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public long getStartedAt() {
            return startedAt;
        }

        public boolean isResilient() {
            return resilient;
        }
    }

    public SessionPoolInfo getSessionPoolInfo() {
        return sessionPoolInfo;
    }

    public void setSessionPoolInfo(SessionPoolInfo sessionPoolInfo) {
        this.sessionPoolInfo = sessionPoolInfo;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }
}

package org.lordelio.model.cluster.out;

import java.util.List;
import java.util.Map;

import org.lordelio.config.model.SwingConfig;

/**
 * A frame from a server to the session pool, sent as JSON. Each part that is set is one request;
 * the pool answers every frame with its update.
 */
public class SessionPoolFrameMsgOut {
    private String serverId; // register: the sending server's id
    private Map<String, SwingConfig> appConfigs; // app path to its config
    private StartInstance startInstance;
    private String instanceId; // the instance that the requests below are for
    private LaunchInstance launch;
    private String connect; // server URL
    private String steal; // server URL
    private boolean disconnect;
    private Integer kill; // delay in ms, -1: the wait-for-exit option of the app
    private boolean killAll; // all instances of the sending server

    /**
     * An instance of an app path for a user: an idle one when one runs, else a new one.
     */
    public static class StartInstance {
        private String path;
        private String userId;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    public static class LaunchInstance {
        private Map<String, String> properties;
        private List<String> args;
        private String transferDir;

        public Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, String> properties) {
            this.properties = properties;
        }

        public List<String> getArgs() {
            return args;
        }

        public void setArgs(List<String> args) {
            this.args = args;
        }

        public String getTransferDir() {
            return transferDir;
        }

        public void setTransferDir(String transferDir) {
            this.transferDir = transferDir;
        }
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Map<String, SwingConfig> getAppConfigs() {
        return appConfigs;
    }

    public void setAppConfigs(Map<String, SwingConfig> appConfigs) {
        this.appConfigs = appConfigs;
    }

    public StartInstance getStartInstance() {
        return startInstance;
    }

    public void setStartInstance(StartInstance startInstance) {
        this.startInstance = startInstance;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public LaunchInstance getLaunch() {
        return launch;
    }

    public void setLaunch(LaunchInstance launch) {
        this.launch = launch;
    }

    public String getConnect() {
        return connect;
    }

    public void setConnect(String connect) {
        this.connect = connect;
    }

    public String getSteal() {
        return steal;
    }

    public void setSteal(String steal) {
        this.steal = steal;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }

    public Integer getKill() {
        return kill;
    }

    public void setKill(Integer kill) {
        this.kill = kill;
    }

    public boolean isKillAll() {
        return killAll;
    }

    public void setKillAll(boolean killAll) {
        this.killAll = killAll;
    }
}

package org.lordelio.config.model;

import java.util.List;

/**
 * How to start one application: what a server sends for each app path.
 */
public class SwingConfig {
    private String homeDir; // base dir of the process, none: the pool's
    private String classPath;
    private List<String> jvmArgs; // e.g. -Dlordelio.waitForExit=5000
    private String mainClass;
    private List<String> args;
    private int idleInstances; // idle instances wanted for this path
    private String sessionLogDir; // none: the app's output goes to the pool's log
    private boolean clearTransferDir;

    public String getHomeDir() {
        return homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public List<String> getJvmArgs() {
        return jvmArgs;
    }

    public void setJvmArgs(List<String> jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    public int getIdleInstances() {
        return idleInstances;
    }

    public void setIdleInstances(int idleInstances) {
        this.idleInstances = idleInstances;
    }

    public String getSessionLogDir() {
        return sessionLogDir;
    }

    public void setSessionLogDir(String sessionLogDir) {
        this.sessionLogDir = sessionLogDir;
    }

    public boolean isClearTransferDir() {
        return clearTransferDir;
    }

    public void setClearTransferDir(boolean clearTransferDir) {
        this.clearTransferDir = clearTransferDir;
    }
}

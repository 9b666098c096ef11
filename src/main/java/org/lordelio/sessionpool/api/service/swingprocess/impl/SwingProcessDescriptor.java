/*
 * Holds the settings of one launched process (identifiers, working directories, stream file paths,
 * the command line and log appender parameters), assembled through the nested Builder. Jackson
 * serializes the plain fields through their getters. The command, its protected form and the log
 * appender parameters are marked ignored and exist in memory only. After building, transferDir,
 * idle and protectedCommand can still change through setters on the descriptor, while the other
 * fields have no setter of their own.
 */
package org.lordelio.sessionpool.api.service.swingprocess.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.lordelio.util.SessionLogsUtil;

public class SwingProcessDescriptor {

    private String instanceId;
    private String path;
    private String transferDir;
    private boolean shouldClearTransferDir;
    private String baseDir;
    private String outputStreamPath;
    private String inputStreamPath;
    private String descriptorsDir;
    private String sessionPoolId;
    private boolean idle;

    /**
     * These three fields are left out of the serialized form, so a JSON copy of the descriptor
     * carries no command line or log appender parameters.
     */
    @JsonIgnore
    private SessionLogsUtil.SessionLogAppenderParams sessionLogAppenderParams;
    @JsonIgnore
    private String[] command;
    @JsonIgnore
    private List<String> protectedCommand;

    /**
     * Private, so outside code can obtain an instance only through Builder.
     */
    private SwingProcessDescriptor() {
    }

    public static class Builder {
        /**
         * Each Builder creates exactly one descriptor up front, and every builder method writes
         * straight into it.
         */
        private SwingProcessDescriptor descriptor;

        private Builder() {
            descriptor = new SwingProcessDescriptor();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Returns the same instance the builder methods filled, not a copy. Calling a builder
         * method after build() still changes the returned descriptor, and calling build() twice
         * yields the same object.
         */
        public SwingProcessDescriptor build() {
            return descriptor;
        }

        public Builder command(String[] command) {
            descriptor.command = command;
            return this;
        }

        public Builder instanceId(String instanceId) {
            descriptor.instanceId = instanceId;
            return this;
        }

        public Builder path(String path) {
            descriptor.path = path;
            return this;
        }

        public Builder shouldClearTransferDir(boolean shouldClearTransferDir) {
            descriptor.shouldClearTransferDir = shouldClearTransferDir;
            return this;
        }

        public Builder baseDir(String baseDir) {
            descriptor.baseDir = baseDir;
            return this;
        }

        public Builder descriptorsDir(String descriptorsDir) {
            descriptor.descriptorsDir = descriptorsDir;
            return this;
        }

        public Builder protectedCommand(List<String> protectedCommand) {
            descriptor.protectedCommand = protectedCommand;
            return this;
        }

        public Builder sessionLogAppenderParams(SessionLogsUtil.SessionLogAppenderParams sessionLogAppenderParams) {
            descriptor.sessionLogAppenderParams = sessionLogAppenderParams;
            return this;
        }

        public Builder outputStreamPath(String outputStreamPath) {
            descriptor.outputStreamPath = outputStreamPath;
            return this;
        }

        public Builder inputStreamPath(String inputStreamPath) {
            descriptor.inputStreamPath = inputStreamPath;
            return this;
        }

        public Builder sessionPoolId(String sessionPoolId) {
            descriptor.sessionPoolId = sessionPoolId;
            return this;
        }

        public Builder idle(boolean idle) {
            descriptor.idle = idle;
            return this;
        }
    }

    /**
     * Returns the stored array itself, so a caller that changes an element changes it for every
     * holder of this descriptor.
     */
    public String[] getCommand() {
        return command;
    }

    public void setProtectedCommand(List<String> protectedCommand) {
        this.protectedCommand = protectedCommand;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getPath() {
        return path;
    }

    /**
     * The Builder has no method for transferDir, so this stays null until setTransferDir is
     * called.
     */
    public String getTransferDir() {
        return transferDir;
    }

    public void setTransferDir(String transferDir) {
        this.transferDir = transferDir;
    }

    /**
     * Jackson drops the "is" prefix, so this getter appears in JSON as the property
     * shouldClearTransferDir.
     */
    public boolean isShouldClearTransferDir() {
        return shouldClearTransferDir;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public List<String> getProtectedCommand() {
        return protectedCommand;
    }

    public SessionLogsUtil.SessionLogAppenderParams getSessionLogAppenderParams() {
        return sessionLogAppenderParams;
    }

    public String getOutputStreamPath() {
        return outputStreamPath;
    }

    public String getInputStreamPath() {
        return inputStreamPath;
    }

    public String getDescriptorsDir() {
        return descriptorsDir;
    }

    public String getSessionPoolId() {
        return sessionPoolId;
    }

    /**
     * Set at build time through Builder.idle and changeable later through setIdle, so its value
     * can differ from the one originally built.
     */
    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }
}

package org.lordelio.swingprocess;

/**
 * What the session pool hands every process it starts.
 */
public class ProcessPrepareParams {
    private final String javaExe;

    public ProcessPrepareParams(String javaExe) {
        this.javaExe = javaExe;
    }

    public String getJavaExe() {
        return javaExe;
    }
}

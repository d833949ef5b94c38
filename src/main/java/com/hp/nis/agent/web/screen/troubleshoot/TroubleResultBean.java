package com.hp.nis.agent.web.screen.troubleshoot;

import java.util.Vector;

/**
 * Holds the data displayed on the troubleshooting screen
 */
public class TroubleResultBean {
    private String screen     = "";
    private String state      = "";
    private String action     = "";
    private String output     = "";
    private String path       = "";
    private String pingOutput = "";
    // names of the browsed zips, in check box order
    private Vector<String> fileNames = new Vector<String>();

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPingOutput(String pingOutput) {
        this.pingOutput = pingOutput;
    }

    public Vector<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(Vector<String> fileNames) {
        this.fileNames = fileNames;
    }
}

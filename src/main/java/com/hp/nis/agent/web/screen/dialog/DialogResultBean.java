package com.hp.nis.agent.web.screen.dialog;

/**
 * Holds the data displayed on the dialog window: its title, the lines of the running
 * process (already HTML) and a message.
 */
public class DialogResultBean
{
    private String title  = "";
    private String res    = "";
    private String output = "";
    private boolean processRunning = false;

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getRes()
    {
        return res;
    }

    public void setRes( String res )
    {
        this.res = res;
    }

    public String getOutput()
    {
        return output;
    }

    public void setOutput( String output )
    {
        this.output = output;
    }

    public boolean isProcessRunning()
    {
        return processRunning;
    }

    public void setProcessRunning( boolean processRunning )
    {
        this.processRunning = processRunning;
    }
}

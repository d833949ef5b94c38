/*
 * Holds the names that the troubleshooting handlers share: the action values that select a request
 * branch, and the parameter, request and session keys that carry results between calls.
 */
package com.hp.nis.agent.web.screen.troubleshoot;

import com.hp.nis.agent.web.constants.Constants;

/**
 * Constants used for troubleshooting screen
 */
public class TroubleConstants extends Constants {
    public static final String TITLE_TROUBLESHOOT   = "Troubleshoot";
    public static final String HEAD_TROUBLESHOOT    = "ProCurve Agent Troubleshoot";

    public static final String LABEL_LOGS       = "Click the button to retrieve all agent logs in a zip file";
    public static final String LABEL_BRWSE_LOGS     = "View previously saved log files";
    public static final String LABEL_PING_SERVER    = "Ping PCM server";
    public static final String LABEL_RESTART_AGENT  = "Click the button to Restart the Agent";

    public static final String FORM = "TroubleForm";
    /**
     * doDownload adds the index to this prefix, so a parameter FrmChkBox0 selects the first name
     * in CheckBoxNames.
     */
    public static final String FORM_CHKBOX = "FrmChkBox";

    /**
     * processRequest stores the result bean under this key and TroubleResponseHandler reads it
     * back.
     */
    public static final String RESULT_BEAN_KEY      = "TroubleResultBean";

    /** Action attributes */
    public static final String ACTION_KEY           = "Action";
    public static final String ACTION_GET_LOGS      = "GetLogs";
    public static final String ACTION_DOWNLOAD_LOGS = "DownloadLogs";
    public static final String ACTION_BRWSE_LOGS    = "BrowseLogs";
    public static final String ACTION_PING_SERVER   = "PingPCMServer";
    public static final String ACTION_RESTART_AGENT = "RestartAgent";

    /**
     * The browse action sets this session attribute and the download action reads it, so browsing
     * must come first.
     */
    public static final String CHKBOX_NAMES_KEY = "CheckBoxNames";

    public static final String AGENT_LOGS = "AgentLogs";
    public static final String REQUEST_KEY = "RequestNo";
}

/*
 * Names the identity screen's form, result-bean attribute, page titles and field keys; the request
 * handler uses the field keys both as request parameter names and as keys for bean values.
 */
package com.hp.nis.agent.web.screen.identity;

import com.hp.nis.agent.web.constants.Constants;

public class AgentIdentityConstants extends Constants
{
    public static final String FORM            = "AgentForm";
    
    public static final String RESULT_BEAN_KEY = "AgentResultBean";
    
    public static final String TITULO_AGENT_SETTINGS = "Agent Settings";
    public static final String TITULO_TROUBLESHOOTING = "Troubleshooting";
    
    /**
     * FORM_AGENT_NAME and FORM_DESCRIPTION also serve as session attribute keys for the last known
     * name and description.
     */
    public static final String FORM_AGENT_NAME = "FrmAgentName";
    public static final String FORM_DESCRIPTION = "FrmDescription";
    public static final String FORM_IP_ADDRESS = "FrmIpAddress";
    public static final String FORM_TIME_ZONE = "FrmTimeZone";
    public static final String FORM_APP_VERSION = "appVersion";
    
    public static final String FORM_AGENT_STATE = "agentState";
    public static final String FORM_AGENT_STATE_DESC = "agentStateDesc";
    public static final String FORM_AGENT_SERVICE_STATUS = "agentServiceStatus";
}

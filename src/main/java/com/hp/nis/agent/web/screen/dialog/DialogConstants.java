/*
 * Names the action parameter, the ping action value, the result-bean request attribute and the
 * title that the dialog handlers use.
 */
package com.hp.nis.agent.web.screen.dialog;

import com.hp.nis.agent.web.constants.Constants;

public class DialogConstants extends Constants
{      
    public static final String TITLE           = "PING RESULT";
    
    public static final String ACTION_KEY      = "Action";
    public static final String ACTION_PING_SERVER      = "PingPCMServer";
    
    public static final String RESULT_BEAN_KEY = "ResBeanKey"; 
}

/*
 * Copies the AgentIdentityResultBean left under RESULT_BEAN_KEY to the "output" attribute for the
 * page, returning SUCCES, or FAIL if the attribute holds another type; a missing bean passes null,
 * which the Servlet API treats as removing "output".
 */
package com.hp.nis.agent.web.screen.identity;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentIdentityResponseHandler
{
    public String doResponse( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
        String output = "SUCCES";

        try
        {
            AgentIdentityResultBean agentBean = 
                (AgentIdentityResultBean) req.getAttribute( AgentIdentityConstants.RESULT_BEAN_KEY );
            req.setAttribute( "output", agentBean );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            output = "FAIL";
        }
        
        return output;
    }
}

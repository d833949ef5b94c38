/*
 * Copies the result bean that AgentCredentialsRequestHandler left in the request to the "output"
 * attribute for the page.
 */
package com.hp.nis.agent.web.screen.credentials;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentCredentialsResponseHandler {



    public String doResponse(HttpServletRequest req, HttpServletResponse resp, ServletContext context){

        String output="SUCCES";

        try{


            // When no bean was stored, the cast yields null, and setting a null attribute removes
            // "output".
            AgentCredentialsResultBean wBean= (AgentCredentialsResultBean) req.getAttribute(AgentCredentialsConstants.RESULT_BEAN_KEY);

            req.setAttribute("output",wBean);

        }catch (Exception e){
            output="FAIL";
            e.printStackTrace();
        }

        return(output);
    }


}

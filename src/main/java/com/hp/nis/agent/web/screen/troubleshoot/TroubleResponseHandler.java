package com.hp.nis.agent.web.screen.troubleshoot;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * TroubleResponseHandler Handles Response and displays it by storing it in
 * request with corresp Keys as attributes
 */
public class TroubleResponseHandler {

    /**
     *handles Response, each request sets a Source bean in req, corresponding
     *to that request.
     *
     *@param req
     *@param HttpServletResponse
     *@param ServletContext
     *@return String
     */
    public String doResponse(HttpServletRequest req, HttpServletResponse resp, ServletContext context) 
    {
        String output = "SUCCES";

        try {
            TroubleResultBean tBean = (TroubleResultBean)req.getAttribute(
                                                            TroubleConstants.RESULT_BEAN_KEY);
            // Republished as "output"; if processRequest stored no bean, null is set, which the
            // servlet API treats as removing the attribute.
            req.setAttribute("output", tBean);
            
        } catch (Exception e) {
            output = "FAIL";
            e.printStackTrace();
        }

        return output;
    }
}

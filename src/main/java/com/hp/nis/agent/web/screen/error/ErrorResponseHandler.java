/*
 * Moves the ErrorResultBean found under ErrorConstants.RESULT_BEAN_KEY to the "output" request
 * attribute for the error page, returning SUCCES; if that attribute holds another type, the cast
 * is caught and the result is FAIL.
 */
package com.hp.nis.agent.web.screen.error;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorResponseHandler
{
    
    public String doResponse( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
           
        String out = "SUCCES";
        
        try
	    {
	        ErrorResultBean eBean = (ErrorResultBean) req.getAttribute( ErrorConstants.RESULT_BEAN_KEY );
	        
	        req.setAttribute( "output", eBean );
	    }
	    catch( Exception ex )
	    {
	        out = "FAIL";
	        ex.printStackTrace();
	    }
	    
	    return out;
    }
    
}

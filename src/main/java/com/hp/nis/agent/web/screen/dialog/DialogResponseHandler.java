package com.hp.nis.agent.web.screen.dialog;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A general response handler to be used whenever a dialog to replace the browser's dialog is needed.
 * This handler will be used by all screens, thus it will depend on parameters to determine which action is desired
 *
 */
public class DialogResponseHandler
{
    
    /**
     * Prepares the page to display.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param context ServletContext
     * @return String The code to the next action to process.
     */
    public String doResponse( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
           
        String output = "SUCCES";
        
        try 
        {
        	// Passes the bean stored by DialogRequestHandler to the page as "output". If none was
        	// stored the value is null and the result is still SUCCES.
        	DialogResultBean dBean = (DialogResultBean) req.getAttribute( DialogConstants.RESULT_BEAN_KEY );
            
            req.setAttribute( "output", dBean );
        } 
        catch (Exception e) 
        {
             output = "FAIL";
             e.printStackTrace();
        }    
        
        
        return output;
             
    }
    
    
    
}

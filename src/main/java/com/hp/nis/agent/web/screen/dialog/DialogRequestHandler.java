package com.hp.nis.agent.web.screen.dialog;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A general request handler to be used whenever a dialog to replace the browser's dialog is needed.
 * This handler will be used by all screens, thus it will depend on parameters to determine which action is desired
 *
 */
public class DialogRequestHandler
{
    /**
     * Set from the request by doRequest just before processRequest reads them.
     */
    private String screen = "";
    private String state = "";
    private String action = "";
    
    /**
     * Requests a page to display.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param context ServletContext
     * @return String The state to send the request to.
     */
    public String doRequest( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
           
        String output = "";
        
        try 
        {
            screen = req.getParameter( "SCREEN" );
            state = req.getParameter( "STATE" );
            action = req.getParameter( DialogConstants.ACTION_KEY );
            // A missing SCREEN, STATE or Action parameter leaves a null field, and the exception
            // it causes in processRequest is caught there as FAIL.
            output = processRequest(req, resp, context);
        } 
        catch (Exception e) 
        {
             output = "FAIL";
             e.printStackTrace();
        }    
        return output;
             
    }
    
    /**
     * Processes the request.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param context ServletContext
     * @return String The code to the next action to process.
     */
    private String processRequest( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
    	
    	String output = "SUCCES";
    	
    	// Stored on the request after the try block, so an exception still hands the bean to the
    	// response handler.
    	DialogResultBean dBean = new DialogResultBean();
    	
    	try
    	{
    		
    		if( screen.equals( "SCREEN_DIALOG" ))
    		{
    			if( state.equals( "STATE_INIT" ) )
    			{
    				if( action.equals(DialogConstants.ACTION_PING_SERVER) )
    				{
    					String serverIP = "";
    					
    					//GET SERVER IP FROM AGENT CONFIG.
    					
    		    		String out = "SUCCES";
    			            
    			        SocketDispatcher socketD = SocketDispatcher.getInstance();  
    			        
    			        if ( socketD != null )
    			        {
    			            // Ask the agent for its configuration; the ServerIP entry of the reply
    			            // is the host to ping.
    			            if( ! socketD.sendCmd( (new PropertyDB( "AgentCfgData" )).toString() ) )
    			            {        
    			            	out = "FAIL";
    			    			dBean.setOutput("Unable to send the message");        
    			            }      
    			            else
    			            {
    			            	
    			                String res = socketD.receiveData(); 
    			                EasyProperties agentCfgData = new EasyProperties();
    			                agentCfgData.setData(res);
    			                
    			                // A reply without ServerIP gives null, which the check below
    			                // treats like an empty address.
    			                serverIP = agentCfgData.getStringValue( "ServerIP", null );
    			               

    			                
    			            }
    			            
    			        }
    			        else
    			        {
    			        	out = "FAIL";
    		    			dBean.setOutput("Unable to connect to the agent");
    			        }
    			        
    			        // At most one Ping per session: a stored one is reused until it completes, and
    			        // serverIP only takes effect when a Ping is created.
    			        HttpSession session = req.getSession(false);
    					Ping ping = null;
    			        synchronized (session) 
    			        {        
    			        	ping = (Ping) session.getAttribute("ping");
    						
    					    if ( ping == null || ping.isComplete() )
    					    {
    					    	ping = new Ping( dBean, serverIP );
    					    	
    					    	session.setAttribute("ping", ping );
    					    }
    			        	
    			        }
    					    
    		        	// Without an address the Ping is marked complete with a message and no
    		        	// thread is started.
    		        	if( serverIP == null || serverIP.equals("") )
    		        	{
    		        		ping.setOutput( "Server address unknown, unable to execute a ping" );
    		        		
    		        		ping.setComplete( true );
    		        		
    		        		// A failed talk with the agent is reported here, with its message in the
    		        		// result bean, rather than through the Ping.
    		        		output = out;
    		        		req.setAttribute( DialogConstants.RESULT_BEAN_KEY, dBean );
    		        		return output;
    		        	}	    
    				    
    					ping.process();

    					
    				}
    				
    			}
    			
    			
    		}
    		
    		
    	}
    	catch( Exception ex )
	    {
	        output = "FAIL";
	        ex.printStackTrace();
	    }
	    
	    //Call to the UI.
	    req.setAttribute( DialogConstants.RESULT_BEAN_KEY, dBean );
	    
	    return output;
    }
    
    /**
     * Background thread that runs the system ping command and puts its output into the result
     * bean.
     */
    public class Ping extends Thread
    {
    	private DialogResultBean dBean = null;
    	// volatile: a later request reads it to replace a completed Ping
    	private volatile boolean complete = false;
    	// volatile: process() spins until the ping thread sets it, and must see the write
    	private volatile boolean running = false;
    	private String output = "";
    	private String serverIP = "";
    	
    	public Ping( DialogResultBean dBean, String serverIP )
    	{
    		this.dBean = dBean;
    		this.serverIP = serverIP;
    	}
    	
    	/**
    	 * Starts the thread only when it does not report itself as running.
    	 */
    	public void process()
    	{
    		if( ! isRunning() )
    		{
    			try
    			{
    				setName( "Ping Thread" );
    				setDaemon( true );
    				start();
    				
    				// A ping that ends at once is no longer alive when the loop looks
    				while( false == isRunning() && isAlive() );
    				
    			}
    			catch( Exception ex )
    		    {
    		    	ex.printStackTrace();
    		    }
    			
    		}
    		
    	}
    	
		public void run() 
		{
			running = true;
			complete = false;
			
		    Process p = null;

		    String os = System.getProperty("os.name");
		    String cmd = "";

		    // Linux ping is limited to four echo requests; any other system name leaves cmd empty.
		    if( os.toUpperCase().indexOf("LINUX") != -1 )
		        cmd = "ping -c 4 ";
		    else if( os.toUpperCase().indexOf("WINDOWS") != -1 )
		        cmd = "ping ";

		    try 
	    	{
		        Runtime rt = Runtime.getRuntime();
		        p = rt.exec( cmd + serverIP );
		        
		        InputStreamReader isr = new InputStreamReader( p.getInputStream() );

		        BufferedReader br = new BufferedReader( isr );

		        String line = null;


		        // Each output line ends with an HTML break so the dialog shows the lines
		        // separately.
		        while ( ( line = br.readLine() ) != null )
		        	output += line + "<br>";
		        
		        // On success the bean gets the collected lines and the dialog title; on an
		        // exception only the error message.
		        dBean.setRes( output );
		        dBean.setTitle( DialogConstants.TITLE );
		        
	    	}
	    	catch ( Exception ex )
	    	{
	    		ex.printStackTrace();
	    		
	    		dBean.setOutput( "Exception during pinging server" );
	    		
	    	}
	    	
	    	// Set after the bean is filled, whether or not the command failed, so isComplete turns
	    	// true only once results are in place.
	    	running = false;
	    	complete = true;
		    	
    	}
		
		public boolean isComplete()
		{
			return complete;
		}
		
		public boolean isRunning()
		{
			return running;
		}
		
		public String getOutput()
		{
			return output;
		}
		
		public void setOutput( String output )
		{
			this.output = output;
		}
		
		public void setComplete( boolean complete )
		{
			this.complete = complete;
		}
		
    }
    
}

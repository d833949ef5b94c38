package com.hp.nis.agent.web.screen.error;

/**
 * This Class is a container used to store the data to be displayed on the Error Screen. 
 */
public class ErrorResultBean
{
    /**
     * Fields start empty or false so the page reads usable values for any setter that was never
     * called.
     */
    private String title    = "";
    private String errorMsg = "";
    private boolean homeBton   = false;
    
    /**
     * default constructor
     */
    public ErrorResultBean() 
    {
        super();
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public boolean isHomeBton()
    {
        return homeBton;
    }

    public void setHomeBton( boolean homeBton )
    {
        this.homeBton = homeBton;
    }

	public String getErrorMsg() 
	{
		return errorMsg;
	}

	public void setErrorMsg( String errorMsg ) 
	{
		this.errorMsg = errorMsg;
	}
}

package com.hp.nis.agent.web.screen.identity;

import java.util.HashMap;
import java.util.Map;

/**
 * This Class is a container used to store the data to be displayed on the Agent Identity Screen.
 */
public class AgentIdentityResultBean
{
    /**
     * Form values by field name; a field never set reads as "", a stored null reads as null.
     */
    private Map<String, String> values = new HashMap<String, String>();
    private String output = "";

    public String getValue( String key )
    {
        return values.containsKey( key ) ? values.get( key ) : "";
    }

    public void setValue( String key, String value )
    {
        values.put( key, value );
    }

    public String getOutput()
    {
        return output;
    }

    public void setOutput( String output )
    {
        this.output = output;
    }
}

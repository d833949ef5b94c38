/*
 * Names the error screen's form and the request attribute that carries its result bean.
 */
package com.hp.nis.agent.web.screen.error;

import com.hp.nis.agent.web.constants.Constants;

public class ErrorConstants extends Constants
{
    public static final String RESULT_BEAN_KEY = "ErrResBean"; 
    
    public static final String FORM            = "ErrFrm";

}

/*
 * Defines the string keys for the credentials screen: the request attribute name for the result
 * bean, the page title and heading, and the form field names. The request handler reads these
 * fields and also uses them as session keys.
 */
package com.hp.nis.agent.web.screen.credentials;

import com.hp.nis.agent.web.constants.Constants;

public class AgentCredentialsConstants extends Constants{


    // session attributes name
    public  static final String FORM = "WebForm";
    public  static final String RESULT_BEAN_KEY = "WebSettResultBean";


    // screen names
    public  static final String TITLE_WEB_SETTINGS ="Agent Credentials";
    public  static final String HEAD_WEB_SETTINGS ="ProCurve Agent Credentials";

    // form names
    public  static final String FORM_LOGIN = "FrmLogin";
    public  static final String FORM_AGENT_PASSWORD = "FrmPassword";
    public  static final String FORM_CONF_AGENT_PASSWORD = "FrmConfirmPassword";
    public  static final String FORM_SERVER_PASSWORD = "FrmSvrPassword";
    public  static final String FORM_CONF_SERVER_PASSWORD = "FrmSvrConfirmPassword";
    public  static final String FORM_WEB_PORT = "FrmWebPort";
    /**
     * These two fields carry a row of asterisks as long as each password, so the page can show a
     * password without its text.
     */
    public  static final String FORM_MASK_AGENT_PASSWORD = "FrmMaskAPassw";
    public  static final String FORM_MASK_SERV_PASSWORD = "FrmMaskSPassw";

}

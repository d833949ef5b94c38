<%@ page contentType="text/html;charset=UTF-8"
    import="com.hp.nis.agent.web.screen.credentials.AgentCredentialsConstants, com.hp.nis.agent.web.screen.credentials.AgentCredentialsResultBean, com.hp.nis.agent.web.screen.identity.AgentIdentityRequestHandler" %>
<%
    AgentCredentialsResultBean credBean = (AgentCredentialsResultBean) request.getAttribute(AgentCredentialsConstants.OUTPUT);
    AgentIdentityRequestHandler h = new AgentIdentityRequestHandler();
    // The password fields hold masks only; the handler reads an all-asterisk value as unchanged
    String agentMask = credBean.getValue(AgentCredentialsConstants.FORM_MASK_AGENT_PASSWORD);
    String serverMask = credBean.getValue(AgentCredentialsConstants.FORM_MASK_SERV_PASSWORD);
%>
<html>
<head><title><%= AgentCredentialsConstants.TITLE_WEB_SETTINGS %></title></head>
<body>
<h2><%= AgentCredentialsConstants.TITLE_WEB_SETTINGS %></h2>
<p><%= h.escapeInput(credBean.getOutput()) %></p>
<form name="<%= AgentCredentialsConstants.FORM %>" method="post" action="<%= AgentCredentialsConstants.SRVLT_AGENT %>">
<input type="hidden" name="SCREEN" value="<%= AgentCredentialsConstants.SCREEN_AGENT_CREDENTIALS %>">
<input type="hidden" name="STATE" value="<%= AgentCredentialsConstants.STATE_RES %>">
<table>
  <tr><td>Login</td><td><input type="text" name="<%= AgentCredentialsConstants.FORM_LOGIN %>" value="<%= h.escapeInput(credBean.getValue(AgentCredentialsConstants.FORM_LOGIN)) %>"></td></tr>
  <tr><td>Web port</td><td><input type="text" name="<%= AgentCredentialsConstants.FORM_WEB_PORT %>" value="<%= h.escapeInput(credBean.getValue(AgentCredentialsConstants.FORM_WEB_PORT)) %>"></td></tr>
  <tr><td>Agent password</td><td><input type="password" name="<%= AgentCredentialsConstants.FORM_AGENT_PASSWORD %>" value="<%= agentMask %>"></td></tr>
  <tr><td>Confirm agent password</td><td><input type="password" name="<%= AgentCredentialsConstants.FORM_CONF_AGENT_PASSWORD %>" value="<%= agentMask %>"></td></tr>
  <tr><td>Server password</td><td><input type="password" name="<%= AgentCredentialsConstants.FORM_SERVER_PASSWORD %>" value="<%= serverMask %>"></td></tr>
  <tr><td>Confirm server password</td><td><input type="password" name="<%= AgentCredentialsConstants.FORM_CONF_SERVER_PASSWORD %>" value="<%= serverMask %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= AgentCredentialsConstants.SRVLT_AGENT %>?SCREEN=<%= AgentCredentialsConstants.SCREEN_LOGIN %>">Home</a></p>
</body>
</html>

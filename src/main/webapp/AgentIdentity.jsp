<%@ page contentType="text/html;charset=UTF-8"
    import="com.hp.nis.agent.web.screen.identity.AgentIdentityConstants, com.hp.nis.agent.web.screen.identity.AgentIdentityRequestHandler, com.hp.nis.agent.web.screen.identity.AgentIdentityResultBean" %>
<%
    AgentIdentityResultBean agentBean = (AgentIdentityResultBean) request.getAttribute(AgentIdentityConstants.OUTPUT);
    AgentIdentityRequestHandler h = new AgentIdentityRequestHandler();
%>
<html>
<head><title><%= AgentIdentityConstants.TITULO_AGENT_SETTINGS %></title></head>
<body>
<h2>Agent Identity</h2>
<p><%= h.escapeInput(agentBean.getOutput()) %></p>
<form name="<%= AgentIdentityConstants.FORM %>" method="post" action="<%= AgentIdentityConstants.SRVLT_AGENT %>">
<input type="hidden" name="SCREEN" value="<%= AgentIdentityConstants.SCREEN_AGENT_IDENTITY %>">
<input type="hidden" name="STATE" value="<%= AgentIdentityConstants.STATE_RES %>">
<table>
  <tr><td>Name</td><td><input type="text" name="<%= AgentIdentityConstants.FORM_AGENT_NAME %>" value="<%= h.escapeInput(agentBean.getValue(AgentIdentityConstants.FORM_AGENT_NAME)) %>"></td></tr>
  <tr><td>Description</td><td><input type="text" name="<%= AgentIdentityConstants.FORM_DESCRIPTION %>" value="<%= h.escapeInput(agentBean.getValue(AgentIdentityConstants.FORM_DESCRIPTION)) %>"></td></tr>
  <tr><td>IP address</td><td><input type="text" readonly name="<%= AgentIdentityConstants.FORM_IP_ADDRESS %>" value="<%= h.escapeInput(agentBean.getValue(AgentIdentityConstants.FORM_IP_ADDRESS)) %>"></td></tr>
  <tr><td>Time zone</td><td><input type="text" readonly name="<%= AgentIdentityConstants.FORM_TIME_ZONE %>" value="<%= h.escapeInput(agentBean.getValue(AgentIdentityConstants.FORM_TIME_ZONE)) %>"></td></tr>
  <tr><td>Version</td><td><input type="text" readonly name="<%= AgentIdentityConstants.FORM_APP_VERSION %>" value="<%= h.escapeInput(agentBean.getValue(AgentIdentityConstants.FORM_APP_VERSION)) %>"></td></tr>
  <tr><td>Agent state</td><td><%= agentBean.getValue(AgentIdentityConstants.FORM_AGENT_STATE) %></td></tr>
  <tr><td>State description</td><td><%= agentBean.getValue(AgentIdentityConstants.FORM_AGENT_STATE_DESC) %></td></tr>
  <tr><td>Service status</td><td><%= agentBean.getValue(AgentIdentityConstants.FORM_AGENT_SERVICE_STATUS) %></td></tr>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= AgentIdentityConstants.SRVLT_AGENT %>?SCREEN=<%= AgentIdentityConstants.SCREEN_LOGIN %>">Home</a></p>
</body>
</html>

<%@ page contentType="text/html;charset=UTF-8"
    import="com.hp.nis.agent.web.screen.connection.AgentConnectionConstants, com.hp.nis.agent.web.screen.connection.AgentConnectionResultBean, com.hp.nis.agent.web.screen.identity.AgentIdentityRequestHandler" %>
<%
    AgentConnectionResultBean serverBean = (AgentConnectionResultBean) request.getAttribute(AgentConnectionConstants.OUTPUT);
    AgentIdentityRequestHandler h = new AgentIdentityRequestHandler();
    boolean initConn = serverBean.isAgentInitConn();
    String serverPort = serverBean.getValue(AgentConnectionConstants.FORM_SERVER_PORT);
    String agentPort = serverBean.getValue(AgentConnectionConstants.FORM_PORT);
    String encryption = serverBean.getValue(AgentConnectionConstants.FORM_ENCRYPTION);
    boolean ssl = "1".equals(encryption) || "SSL".equalsIgnoreCase(encryption);
%>
<html>
<head><title><%= AgentConnectionConstants.TITULO_SERVER_SETUP %></title></head>
<body>
<h2>Agent Connection</h2>
<p><%= h.escapeInput(serverBean.getOutput()) %></p>
<p>Server port: <%= h.escapeInput(serverPort) %>, agent port: <%= h.escapeInput(agentPort) %></p>
<form name="<%= AgentConnectionConstants.FORM %>" method="post" action="<%= AgentConnectionConstants.SRVLT_AGENT %>">
<input type="hidden" name="SCREEN" value="<%= AgentConnectionConstants.SCREEN_AGENT_CONNECTION %>">
<input type="hidden" name="STATE" value="<%= AgentConnectionConstants.STATE_RES %>">
<table>
  <tr><td>Server address</td><td><input type="text" name="<%= AgentConnectionConstants.FORM_SERVER_ADDRESS %>" value="<%= h.escapeInput(serverBean.getValue(AgentConnectionConstants.FORM_SERVER_ADDRESS)) %>"></td></tr>
  <%-- The one port field is the server's port when the agent initiates the connection, else the agent's own --%>
  <tr><td><%= initConn ? "Server port" : "Agent port" %></td><td><input type="text" name="<%= AgentConnectionConstants.FORM_PORT %>" value="<%= h.escapeInput(initConn ? serverPort : agentPort) %>"></td></tr>
  <tr><td>Encryption</td><td><select name="<%= AgentConnectionConstants.FORM_ENCRYPTION %>">
    <option value="0"<%= ssl ? "" : " selected" %>>Plain Text</option>
    <option value="1"<%= ssl ? " selected" : "" %>>SSL</option>
  </select></td></tr>
  <tr><td>Agent initiates the connection</td><td><input type="checkbox" name="<%= AgentConnectionConstants.FORM_INIT_CONNECTION %>"<%= initConn ? " checked" : "" %>></td></tr>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= AgentConnectionConstants.SRVLT_AGENT %>?SCREEN=<%= AgentConnectionConstants.SCREEN_LOGIN %>">Home</a></p>
</body>
</html>

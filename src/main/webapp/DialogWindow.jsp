<%@ page contentType="text/html;charset=UTF-8"
    import="com.hp.nis.agent.web.screen.dialog.DialogConstants, com.hp.nis.agent.web.screen.dialog.DialogResultBean" %>
<% DialogResultBean dBean = (DialogResultBean) request.getAttribute(DialogConstants.OUTPUT); %>
<html>
<head>
<title><%= dBean.getTitle() %></title>
<% if (dBean.isProcessRunning()) { %>
<meta http-equiv="refresh" content="1;url=<%= DialogConstants.SRVLT_AGENT %>?SCREEN=<%= DialogConstants.SCREEN_DIALOG_WINDOW %>&amp;STATE=<%= DialogConstants.STATE_RES %>">
<% } %>
</head>
<body>
<h2><%= dBean.getTitle() %></h2>
<p><%= dBean.getRes() %></p>
<p><%= dBean.getOutput() %></p>
</body>
</html>

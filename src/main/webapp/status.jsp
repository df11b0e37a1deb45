<%@ page contentType="text/html; charset=UTF-8"
	import="de.seldelia.event.infomanLite.EndpointStatus, de.seldelia.event.util.raw.WorkerStatusInfo" %>
<% EndpointStatus status = new EndpointStatus(); %>
<html>
<head><title>InfomanLite endpoint</title></head>
<body>
<h1>InfomanLite endpoint</h1>
<p>Pool size: <%= status.getPoolSize() %>, waiting: <%= status.getStateWaiting() %>,
connected: <%= status.getStateConnected() %>, disconnected: <%= status.getStateDisconnected() %></p>
<table border="1">
<tr><th>Worker</th><th>Status</th><th>Identification</th><th>Application layer status</th></tr>
<% for (WorkerStatusInfo info : status.getWorkerStatus()) { %>
<tr><td><%= info.getName() %></td><td><%= info.getStatus() %></td><td><%= info.getIdentification() %></td>
<td><%= info.getApplicationLayerStatus() %></td></tr>
<% } %>
</table>
</body>
</html>

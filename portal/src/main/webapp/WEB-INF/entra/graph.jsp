<%@ include file="show.jspf" %>
<h1>Graph user</h1>
<%= table(request.getAttribute("user")) %>

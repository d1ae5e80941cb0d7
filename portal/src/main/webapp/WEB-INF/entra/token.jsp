<%@ include file="show.jspf" %>
<h1>ID token details</h1>
<%= table(request.getAttribute("claims")) %>

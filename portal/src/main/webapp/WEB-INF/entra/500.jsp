<%@ include file="show.jspf" %>
<h1>Sign-in failed</h1>
<p><%= esc(request.getAttribute("details")) %></p>

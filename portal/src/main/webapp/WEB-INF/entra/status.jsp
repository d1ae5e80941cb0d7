<%@ page import="com.rensaza.portal.webapi.entra.IdentityContextData" %><%@ include file="show.jspf" %><%
    IdentityContextData context = (IdentityContextData) session.getAttribute("msalAuth");
    boolean signedIn = context != null && context.isAuthenticated();
%>
<h1>Sign-in status</h1>
<p><%= signedIn ? "Signed in as " + esc(context.getUsername()) : "Not signed in" %></p>
<ul>
<li><a href="sign_in">Sign in</a></li>
<li><a href="sign_out">Sign out</a></li>
<li><a href="token_details">ID token details</a></li>
<li><a href="call_graph">Call Graph</a></li>
<li><a href="<%= esc(request.getAttribute("signInEndpoint")) %>">Sign-in endpoint</a></li>
</ul>

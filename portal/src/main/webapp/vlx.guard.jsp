<%@ page contentType="text/html;charset=UTF-8" session="false" import="com.rensaza.portal.admin.VlxAdminGuard,java.util.UUID" %><%
    // The VlxAdminGuard filter hands itself on; the id it keeps passes this browser for 24 hours.
    VlxAdminGuard guard = (VlxAdminGuard) request.getAttribute("VlxAdminGuard");
    String id = UUID.randomUUID().toString();
    guard.add(id);
    Cookie cookie = new Cookie("RENSAZA_FILTER", id);
    cookie.setPath(request.getContextPath());
    cookie.setSecure(request.isSecure());
    cookie.setHttpOnly(true);
    response.addCookie(cookie);
%><!DOCTYPE html>
<html>
<head><title>Admin pass</title></head>
<body>
<h1>Admin pass</h1>
<p>This browser may enter the admin area for 24 hours.</p>
<p><a href="admin/">Admin area</a></p>
</body>
</html>

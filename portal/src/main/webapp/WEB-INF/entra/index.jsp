<%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html>
<head><title>Sign-in</title></head>
<body>
<jsp:include page="${bodyContent}"/>
</body>
</html>

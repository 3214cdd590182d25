<%@ page contentType="text/html; charset=UTF-8" %><%-- login and protected.html: after sign-in, the whole window shows the user's index --%>
<html>
<head><title>Signed in</title><script type="text/javascript">top.location = "index";</script></head>
<body><a href="index" target="_top">index</a></body>
</html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Processes</title></head>
<body>
  <h1>Processes</h1>
  <p>User: <c:out value="${sessionScope.username}"/></p>
</body>
</html>

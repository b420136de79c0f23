<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Calendar</title></head>
<body>
  <h1>Calendar</h1>
  <p>User: <c:out value="${sessionScope.username}"/></p>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Links</title></head>
<body>
  <h1>Links</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <p>User: <c:out value="${sessionScope.username}"/></p>
</body>
</html>

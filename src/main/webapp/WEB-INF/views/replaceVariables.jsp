<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Replaced variables</title></head>
<body>
  <h1>Replaced variables</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <p>Process: <c:out value="${procTypeId}"/></p>
  <table>
    <tr><th>Id</th><th>Variable</th><th>User information</th></tr>
    <c:forEach var="r" items="${processVariables}">
      <tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.variableName}"/></td><td><c:out value="${r.typeName}"/></td></tr>
    </c:forEach>
  </table>
</body>
</html>

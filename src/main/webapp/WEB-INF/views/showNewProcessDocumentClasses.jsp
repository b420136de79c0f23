<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Document classes of the process</title></head>
<body>
  <h1>Document classes of the process</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <p>Process: <c:out value="${procTypeId}"/></p>
  <ul><c:forEach var="d" items="${alProcessDocClasses}"><li><c:out value="${d.docClassId}"/></li></c:forEach></ul>
</body>
</html>

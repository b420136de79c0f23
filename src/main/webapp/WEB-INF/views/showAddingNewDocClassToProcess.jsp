<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Add a document class to the process</title></head>
<body>
  <h1>Add a document class to the process</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <p>Process: <c:out value="${procTypeId}"/></p>
  <ul><c:forEach var="d" items="${alDocClasses}"><li><c:out value="${d.id}"/>: <c:out value="${d.name}"/> <c:out value="${d.description}"/></li></c:forEach></ul>
</body>
</html>

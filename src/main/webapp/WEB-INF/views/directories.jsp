<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Directories</h1>
<ul><c:forEach var="d" items="${alDirectories}"><li><c:out value="${d.id}"/> <c:out value="${d.directoryName}"/></li></c:forEach></ul>
</body></html>

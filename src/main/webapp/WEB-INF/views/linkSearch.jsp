<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Link <c:out value="${link.name}"/></h1><p><c:out value="${link.description}"/></p>
<ul><c:forEach var="i" items="${linkIndices}"><li><c:out value="${i.name}"/> (<c:out value="${i.type}"/>)</li></c:forEach></ul>
</body></html>

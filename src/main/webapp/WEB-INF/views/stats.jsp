<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>My tasks</h1>
<table><tr><th>Process</th><th>Open</th><th>Accepted</th></tr>
<c:forEach var="s" items="${stats}"><tr><td><c:out value="${s.key}"/></td><td><c:out value="${s.value[0]}"/></td><td><c:out value="${s.value[1]}"/></td></tr></c:forEach>
<tr><th>Total</th><td><c:out value="${total}"/></td><td><c:out value="${totalAccepted}"/></td></tr></table>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Administration</h1>
<h2>Process packages</h2><ul><c:forEach var="p" items="${packageIds}"><li><c:out value="${p}"/></li></c:forEach></ul>
<h2>Plugins</h2><ul><c:forEach var="p" items="${plugins}"><li><c:out value="${p.key}"/> <c:out value="${p.version}"/> <c:if test="${p.active}">(started)</c:if></li></c:forEach></ul>
</body></html>

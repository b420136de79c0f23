<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Processes to start</h1>
<ul><c:forEach var="p" items="${processes}"><li><a href="${pageContext.request.contextPath}/CreateProcess.do?processId=${p.id}"><c:out value="${p.name}"/></a> (<c:out value="${p.packageId}"/>)</li></c:forEach></ul>
</body></html>

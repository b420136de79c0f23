<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Rights to document class <c:out value="${param.docclassId}"/> (<c:out value="${protectionSource}"/>)</h1>
<table><tr><th>User or group</th><th>Group</th><th>Right</th><th>Conditional</th></tr>
<c:forEach var="r" items="${alDocClassProtection}"><tr><td><c:out value="${r.userName}"/></td><td>${r.isGroup}</td><td><c:out value="${r.rightLevel}"/></td><td>${r.conditionalRights}</td></tr></c:forEach></table>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Delegations</h1>
<table><tr><th>Process</th><th>Participant</th><th>User</th><th>Delegated to</th><th>From</th><th>To</th></tr>
<c:forEach var="d" items="${alDelegations}"><tr><td><c:out value="${d.SProcesName}"/></td><td><c:out value="${d.SParticipantName}"/></td><td><c:out value="${d.SUser}"/> (<c:out value="${d.sRealUserName}"/>)</td><td><c:out value="${d.SDelegatedUser}"/> (<c:out value="${d.sDelegatedRealUserName}"/>)</td><td><c:out value="${d.SStartDate}"/></td><td><c:out value="${d.SFinishDate}"/></td></tr></c:forEach></table>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1><c:out value="${procTypeId}"/></h1>
<table><c:forEach var="n" items="${alNotificationInfo}"><tr><td><a href="${pageContext.request.contextPath}/EditNotification.do?notificationDefId=${n.m_sNotificationDefId}"><c:out value="${n.m_sNotificationDefName}"/></a></td>
<td><c:out value="${n.m_sNotificationDefRecipients}"/></td>
<td><a href="${pageContext.request.contextPath}/DeleteNotification.do?notificationDefId=${n.m_sNotificationDefId}">x</a></td></tr></c:forEach></table>
</body></html>

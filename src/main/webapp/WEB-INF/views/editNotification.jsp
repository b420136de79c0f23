<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${procTypeId}"/>: <c:out value="${notificationInfo.m_sNotificationDefName}"/></h1>
<p><c:out value="${notificationInfo.m_sNotificationDefConditionType} ${notificationInfo.m_sNotificationDefConditionVarName} ${notificationInfo.m_sNotificationDefConditionVal}, ${notificationInfo.m_sNotificationDefSubject}, ${notificationInfo.m_sNotificationDefTemplatePath}, ${notificationInfo.m_sNotificationDefRecipientPerformer}"/></p>
<ul><c:forEach var="r" items="${alNotificationRecipientInfo}"><li><c:out value="${r.m_sNotificationRecipientType}: ${r.m_sNotificationRecipient} (${r.m_sNotificationRecipientExcluded})"/></li></c:forEach></ul>
<ul><c:forEach var="a" items="${alNotificationActivityInfo}"><li><c:out value="${a.m_sNotificationActivityId}: ${a.m_sNotificationActivityName}"/></li></c:forEach></ul>
</body></html>

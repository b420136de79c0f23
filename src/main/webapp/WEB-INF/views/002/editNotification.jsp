<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${procTypeId}"/></h1>
<ul><c:forEach var="r" items="${alNotificationRecipientInfo}"><li><c:out value="${r}"/></li></c:forEach></ul>
<ul><c:forEach var="a" items="${alNotificationActivityInfo}"><li><c:out value="${a}"/></li></c:forEach></ul>
</body></html>

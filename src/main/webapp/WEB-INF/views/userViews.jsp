<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<ul><c:forEach var="v" items="${alUserViews}"><li><c:out value="${v.viewName}"/>
<a href="${pageContext.request.contextPath}/DeleteUserViews.do?viewId=${v.id}">x</a></li></c:forEach></ul>
</body></html>

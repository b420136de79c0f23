<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Groups</h1>
<table><tr><th>Group</th><th>Description</th><th>Subgroups</th></tr>
<c:forEach var="g" items="${groupsInfo}"><tr><td><c:out value="${g.m_sGroupName}"/></td><td><c:out value="${g.m_sGroupDescription}"/></td><td><c:out value="${g.m_sSubGroups}"/></td></tr></c:forEach></table>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Reports</h1>
<table><tr><th>Name</th><th>Description</th><th>Owner</th><th>Access</th></tr>
<c:forEach var="r" items="${alReports}"><tr><td><a href="${pageContext.request.contextPath}/CreateSavedReport.do?reportId=${r.id}"><c:out value="${r.reportName}"/></a></td><td><c:out value="${r.reportDescr}"/></td><td><c:out value="${r.userName}"/></td><td><c:out value="${r.accessLevelName}"/></td></tr></c:forEach></table>
<p><a href="${pageContext.request.contextPath}/AddNewReport.do">New report</a></p>
</body></html>

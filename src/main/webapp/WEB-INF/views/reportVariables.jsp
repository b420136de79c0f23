<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>New report</h1>
<form method="post" action="${pageContext.request.contextPath}/SaveReport.do">
  <label>Name <input name="reportName"/></label>
  <label>Description <input name="reportDescr"/></label>
  <label>Search view <select name="viewId"><option value="${param.viewId}"><c:out value="${param.viewId}"/></option>
    <c:forEach var="v" items="${alUserViews}"><option value="<c:out value="${v.id}"/>"><c:out value="${v.viewName}"/></option></c:forEach></select></label>
  <label>or SQL query <textarea name="sqlQuery"></textarea></label>
  <p>Variables: <c:out value="${VariableCount}"/></p>
  <table><c:forEach var="v" items="${alReportVariables}" varStatus="s"><tr>
    <td><input type="hidden" name="variable[${s.index}].name" value="<c:out value="${v.name}"/>"/><c:out value="${v.name}"/></td>
    <td><input name="variable[${s.index}].viewname" value="<c:out value="${v.viewname}"/>"/></td>
    <td><input type="checkbox" name="variable[${s.index}].active" checked/></td></tr></c:forEach></table>
  <button type="submit">Save</button>
</form>
</body></html>

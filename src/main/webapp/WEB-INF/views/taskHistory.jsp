<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ShowDetailHistory.do: one task of a process's history (activityHistory) with its form read-only (valdadorForm) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${activityHistory.processName}"/>: <c:out value="${activityHistory.activityName}"/></h1>
<p>processId: <span id="processId"><c:out value="${processId}"/></span>, activityId: <c:out value="${activityId}"/>,
  started: <c:out value="${activityHistory.activityStartTime}"/>, finished: <c:out value="${activityHistory.activityFinishTime}"/>,
  performer: <c:out value="${activityHistory.activityPerformer}"/></p>
<table id="form" border="1">
  <c:forEach var="e" items="${valdadorForm.form.elements}">
    <c:choose>
      <c:when test="${e.grid}">
        <tr><th colspan="2"><c:out value="${e.getGrid().title}"/></th></tr>
        <c:forEach var="f" items="${e.getGrid().fields}">
          <tr><th><c:out value="${f.variableName}"/></th><td><c:out value="${valdadorForm.values[f.variableId]}"/></td></tr>
        </c:forEach>
      </c:when>
      <c:otherwise>
        <c:if test="${not e.field.hidden}">
          <tr><th><c:out value="${e.field.variableName}"/></th><td><c:out value="${valdadorForm.values[e.field.variableId]}"/></td></tr>
        </c:if>
      </c:otherwise>
    </c:choose>
  </c:forEach>
</table>
</body></html>

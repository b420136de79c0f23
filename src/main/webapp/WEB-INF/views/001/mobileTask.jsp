<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ProcessActivityMobile.do: the task opened on the mobile screen with its form and the values its variables hold (valdadorForm) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${processName}"/>: <c:out value="${activityName}"/></h1>
<p>processId: <span id="processId"><c:out value="${processId}"/></span>, activityId: <c:out value="${activityId}"/>,
  user: <c:out value="${realusername}"/> (<c:out value="${taskusername}"/>)</p>
<c:if test="${not empty requestScope.message}"><p id="message"><c:out value="${requestScope.message}"/></p></c:if>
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
<p><c:forEach var="b" items="${valdadorForm.form.buttons}"><button type="button" data-action="<c:out value="${b.actionName}"/>"><c:out value="${b.buttonName}"/></button> </c:forEach></p>
<script>
  var systemParameters = JSON.parse("${systemParameters}");
  var systemContext = JSON.parse("${systemContext}");
  var activityDelegations = JSON.parse("${activityDelegations}");
</script>
</body></html>

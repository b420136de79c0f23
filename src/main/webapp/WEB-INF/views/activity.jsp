<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The task's variables: those its activity names in VariableToProcess_UPDATE are inputs (lines[i], as
     AcceptActivityAction reads them), _HIDDEN ones are left out, the others are shown as text --%>
<%
	java.util.Set<String> editable = new java.util.HashSet<String>(), hidden = new java.util.HashSet<String>();
	org.enhydra.shark.xpdl.elements.Activity def = com.talrarex.util.SharkFunctions.getActivityDefinition(
			(String) request.getAttribute("processKey"), (String) request.getAttribute("activityId"));
	if (def != null) {
		for (Object a : def.getExtendedAttributes().getElementsForName("VariableToProcess_UPDATE")) {
			editable.add(((org.enhydra.shark.xpdl.elements.ExtendedAttribute) a).getVValue());
		}
		for (Object a : def.getExtendedAttributes().getElementsForName("VariableToProcess_HIDDEN")) {
			hidden.add(((org.enhydra.shark.xpdl.elements.ExtendedAttribute) a).getVValue());
		}
	}
	request.setAttribute("editable", editable);
	request.setAttribute("hidden", hidden);
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1><c:out value="${processName}"/>: <c:out value="${activityName}"/></h1>
<p><c:out value="${activityDescription}"/> (<c:out value="${activityState}"/>)</p>
<form method="post" action="${pageContext.request.contextPath}/AcceptActivity.do">
  <input type="hidden" name="processId" value="<c:out value="${processKey}"/>"/>
  <input type="hidden" name="activityId" value="<c:out value="${activityId}"/>"/>
  <table>
  <c:set var="i" value="0"/>
  <c:forEach var="v" items="${variables}">
    <c:choose>
      <c:when test="${editable.contains(v.key)}">
        <tr><th><label for="line${i}"><c:out value="${v.key}"/></label></th><td>
          <input type="hidden" name="lines[${i}].varName" value="<c:out value="${v.key}"/>"/>
          <input type="text" id="line${i}" name="lines[${i}].varValue" value="<c:out value="${v.value}"/>"/></td></tr>
        <c:set var="i" value="${i + 1}"/>
      </c:when>
      <c:when test="${!hidden.contains(v.key)}">
        <tr><th><c:out value="${v.key}"/></th><td><c:out value="${v.value}"/></td></tr>
      </c:when>
    </c:choose>
  </c:forEach>
  </table>
  <button type="submit">Accept</button>
</form>
</body></html>

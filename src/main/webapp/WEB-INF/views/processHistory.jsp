<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ShowProcessHistory.do: the tasks of the process (session attribute activitiesHistory) --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1><c:out value="${sessionScope.procName}"/></h1>
  <p>processId: <span id="processId"><c:out value="${processId}"/></span> (<c:out value="${viewtasks}"/>)</p>
  <table id="history" border="1">
    <tr><th>Task</th><th>Started</th><th>Finished</th><th>Performer</th><th>State</th></tr>
    <c:forEach var="h" items="${sessionScope.activitiesHistory}">
      <tr>
        <td><c:out value="${h.actname}"/></td>
        <td><c:out value="${h.activityStartTime}"/></td>
        <td><c:out value="${h.activityFinishTime}"/></td>
        <td><c:out value="${h.user}"/></td>
        <td><c:out value="${h.viewState}"/></td>
      </tr>
    </c:forEach>
  </table>
</body>
</html>

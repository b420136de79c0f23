<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ShowMap.do: the process map with its current activity --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1>Map</h1>
  <p>processId: <span id="processId"><c:out value="${processId}"/></span></p>
  <p>activityId: <span id="activityId"><c:out value="${activityId}"/></span></p>
  <p>processDefinitionId: <c:out value="${processDefinitionId}"/></p>
  <p>processPackageId: <c:out value="${processPackageId}"/></p>
  <p>imageSize: <c:out value="${imageSize}"/></p>
  <p>currentActivityMapAvailable: <c:out value="${currentActivityMapAvailable}"/></p>
  <p>actionName: <c:out value="${actionName}"/></p>
</body>
</html>

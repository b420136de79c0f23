<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ProcessPreviewTab.do: the process type whose BPMN view is shown --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1>BPMN</h1>
  <p>processDefId: <span id="processDefId"><c:out value="${processDefId}"/></span></p>
  <p>actionName: <span id="actionName"><c:out value="${actionName}"/></span></p>
</body>
</html>

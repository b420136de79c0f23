<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:useBean id="rightsAdmin" class="com.talrarex.struts.action.RightsAdminAction"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System rights</title></head>
<body>
  <h1>System rights</h1>
  <table>
    <tr><th>Right</th><th>Level</th><th>User or group</th><th>Group</th></tr>
    <c:forEach items="${rightsAdmin.GetSystemRightList()}" var="right">
      <tr><td><c:out value="${right.rightName}"/></td><td><c:out value="${right.rightLevel}"/></td>
          <td><c:out value="${right.userName}"/></td><td><c:out value="${right.group}"/></td></tr>
    </c:forEach>
  </table>
</body>
</html>

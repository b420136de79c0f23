<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SystemParametersConfiguration.do: the categories of system parameters with their parameters --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System parameters</title></head>
<body>
  <h1>System parameters</h1>
  <c:forEach var="category" items="${categories}">
    <h2><c:out value="${category.categoryName}"/></h2>
    <table>
      <tr><th>Key</th><th>Value</th><th>Type</th><th>Description</th></tr>
      <c:forEach var="p" items="${category.systemParameters}">
        <tr><td><c:out value="${p.parameterKey}"/></td><td><c:out value="${p.value}"/></td>
            <td><c:out value="${p.parameterType}"/></td><td><c:out value="${p.parameterDescription}"/></td></tr>
      </c:forEach>
    </table>
  </c:forEach>
</body>
</html>

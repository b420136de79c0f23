<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>View</title></head>
<body>
  <h1>View <c:out value="${viewId}"/></h1>
  <p>Search: <c:out value="${searchId}"/>, opened <c:out value="${auditStartDate}"/></p>
  <p>Search form (Base64 of JSON): <code id="searchFormModel"><c:out value="${encodedSearchFormModel}"/></code></p>
  <p><a href="<c:out value="${redirectUrl}"/>">Open again</a></p>
</body>
</html>

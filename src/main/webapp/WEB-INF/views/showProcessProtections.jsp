<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Process protections</title></head>
<body>
  <h1>Process protections</h1>
  <p>Process type: <c:out value="${procTypeId}"/></p>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${viewName}"/></h1>
<ul><c:forEach var="v" items="${variableList}"><li><c:out value="${v.m_sVariableViewName}"/></li></c:forEach></ul>
</body></html>

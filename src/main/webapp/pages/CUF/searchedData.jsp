<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The rows that SearchDataInDB found (request attribute userList, DataInfo: one slot per column), up to the last column that holds a value --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:set var="last" value="${-1}"/>
<c:forEach var="row" items="${userList}"><c:forEach var="i" begin="0" end="19"><c:if test="${not empty row.getM_param(i) and i > last}"><c:set var="last" value="${i}"/></c:if></c:forEach></c:forEach>
<c:choose>
  <c:when test="${empty userList}"><p>No data found.</p></c:when>
  <c:otherwise>
    <table>
      <c:forEach var="row" items="${userList}"><tr><c:forEach var="i" begin="0" end="${last}"><td><c:out value="${row.getM_param(i)}"/></td></c:forEach></tr></c:forEach>
    </table>
  </c:otherwise>
</c:choose>
<c:if test="${not empty destination}"><input type="hidden" name="destination" value="<c:out value='${destination}'/>"/></c:if>
</body></html>

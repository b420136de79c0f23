<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The lists that the user, rights, structure, archive and process-definition actions of part 002 put into the request, each item as it prints itself --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty message}"><p class="message ${messageType}"><c:out value="${message}"/></p></c:if>
<c:forEach var="name" items="alSystemProtection,mainRights,groupInfo,positionInfo,positionsInfo,OrgUnitList,PositionsList,RoleIdNameList,usersInfo,userList,alActicities,alOperationPanelParams,viewVariableList,alParticipantList,variables,alDocClasses,DocClasses,Links">
  <c:if test="${not empty requestScope[name]}"><h2><c:out value="${name}"/></h2>
    <ul><c:forEach var="item" items="${requestScope[name]}"><li><c:out value="${item}"/></li></c:forEach></ul></c:if>
</c:forEach>
</body></html>

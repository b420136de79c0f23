<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The lists that the user, rights, structure, archive and process-definition actions of part 002 put into the request:
     users, groups, positions, activities, participants and system rights by their fields, other items as they print themselves --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<c:if test="${not empty activateMessage}"><p class="message ${messageType}"><c:out value="${activateMessage}"/></p></c:if>
<c:set var="u" value="${requestScope.userDataForm}"/>
<c:if test="${not empty u.userName}"><p><c:out value="${u.userName}: ${u.userFirstName} ${u.userLastName}, ${u.userEmail}, ${u.userNumber}"/></p></c:if>
<c:forEach var="name" items="alSystemProtection,mainRights,groupInfo,positionInfo,positionsInfo,OrgUnitList,PositionsList,RoleIdNameList,usersInfo,userList,alActicities,alOperationPanelParams,viewVariableList,alParticipantList,variables,alDocClasses">
  <c:if test="${not empty requestScope[name]}"><h2><c:out value="${name}"/></h2>
    <ul><c:forEach var="item" items="${requestScope[name]}"><li><c:choose>
      <c:when test="${name == 'usersInfo' || name == 'userList'}"><c:out value="${item.m_sUserName}: ${item.m_sUserFirstName} ${item.m_sUserLastName}, ${item.m_sUserEmail}, ${item.m_sUserNumber}, ${item.m_sUserGroups}, ${item.m_sUserPosition}"/></c:when>
      <c:when test="${name == 'groupInfo'}"><c:out value="${item.m_sGroupName}: ${item.m_sGroupDescription}"/></c:when>
      <c:when test="${name == 'positionInfo' || name == 'positionsInfo'}"><c:out value="${item.m_sPositionId}: ${item.m_sPositionName}, ${item.m_sOrganizationalUnit}, ${item.m_sHigherPosition}, ${item.m_sUserName}"/></c:when>
      <c:when test="${name == 'alActicities'}"><c:out value="${item.m_sVariableName}: ${item.m_sVariableViewName}, ${item.SDescription}"/></c:when>
      <c:when test="${name == 'alParticipantList'}"><c:out value="${item.m_sParticipantId}: ${item.m_sParticipantName}"/></c:when>
      <c:when test="${name == 'mainRights'}"><c:out value="${item.level} ${item.displayName}: ${item.right}, ${item.users}, ${item.groups}, ${item.description}"/></c:when>
      <c:otherwise><c:out value="${item}"/></c:otherwise></c:choose></li></c:forEach></ul></c:if>
</c:forEach>
</body></html>

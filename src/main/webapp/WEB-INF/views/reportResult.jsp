<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A page of a report (ReportFilterAction): its filter form and its rows; the page and export links
     carry the parameters of the result table "report" as displaytag names them. --%>
<%
	org.displaytag.util.ParamEncoder enc = new org.displaytag.util.ParamEncoder("report");
	request.setAttribute("pageParam", enc.encodeParameterName("p"));
	request.setAttribute("exportParam", enc.encodeParameterName("e"));
	request.setAttribute("excelCode", org.displaytag.properties.MediaTypeEnum.EXCEL.getCode());
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${reportName}"/></h1>
<c:if test="${canFilter == 'true' || showForm == 'true'}">
<form method="post" action="${pageContext.request.contextPath}/ReportFilter.do">
<input type="hidden" name="sourceType" value="filter"/>
<table><c:forEach var="f" items="${filter}" varStatus="s">
<tr><td><c:out value="${f.viewName}"/>
<input type="hidden" name="filter[${s.index}].name" value="<c:out value='${f.name}'/>"/>
<input type="hidden" name="filter[${s.index}].viewName" value="<c:out value='${f.viewName}'/>"/>
<input type="hidden" name="filter[${s.index}].type" value="<c:out value='${f.type}'/>"/>
<input type="hidden" name="filter[${s.index}].aggr" value="<c:out value='${f.aggr}'/>"/></td>
<td><input name="filter[${s.index}].value" value="<c:out value='${f.value}'/>"/></td>
<td><input name="filter[${s.index}].value2" value="<c:out value='${f.value2}'/>"/></td>
<td><select name="filter[${s.index}].sortType"><option value=""></option>
<option value="asc" ${f.sortType == 'asc' ? 'selected' : ''}>asc</option>
<option value="desc" ${f.sortType == 'desc' ? 'selected' : ''}>desc</option></select></td>
<td><input name="filter[${s.index}].position" size="3" value="<c:out value='${f.position}'/>"/></td>
<td><input type="checkbox" name="filter[${s.index}].visible" value="on" ${f.visible == 'on' ? 'checked' : ''}/></td></tr>
</c:forEach></table>
<input type="submit" value="OK"/></form>
</c:if>
<table>
<c:if test="${not empty alResult}"><tr><th>Lp.</th><c:forEach var="v" items="${alResult[0].alVariables}"><th><c:out value="${v.viewname}"/></th></c:forEach></tr></c:if>
<c:forEach var="row" items="${alResult}" varStatus="r"><tr><td>${r.count}</td>
<c:forEach var="v" items="${row.alVariables}"><td><c:out value="${v.value}"/></td></c:forEach></tr></c:forEach>
</table>
<p><c:out value="${iMaxPageSize}"/>
<a href="${pageContext.request.contextPath}/ReportFilter.do?${exportParam}=${excelCode}">xls</a>
<c:forEach begin="1" end="${(iMaxPageSize + iPageSize - 1) / iPageSize}" var="p">
<a href="${pageContext.request.contextPath}/ReportFilter.do?${pageParam}=${p}">${p}</a></c:forEach></p>
</body></html>

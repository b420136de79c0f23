<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ProcessActivityMobile.do: the task opened on the mobile screen with its form and the values its variables hold (valdadorForm);
     the fields the user may change are inputs, and each button adds the comment typed into the task comment field, if any,
     to the task (/form/comments/add), then accepts the task with its action and the values
     (/api/form/accept, which runs the action's validators) and shows the answer --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${processName}"/>: <c:out value="${activityName}"/></h1>
<p>processId: <span id="processId"><c:out value="${processId}"/></span>, activityId: <c:out value="${activityId}"/>,
  user: <c:out value="${realusername}"/> (<c:out value="${taskusername}"/>)</p>
<c:if test="${not empty requestScope.message}"><p id="message"><c:out value="${requestScope.message}"/></p></c:if>
<form id="form">
<input type="hidden" name="processId" value="<c:out value="${processId}"/>"/>
<input type="hidden" name="activityId" value="<c:out value="${activityId}"/>"/>
<input type="hidden" name="#processDefId" value="<c:out value="${processDefId}"/>"/>
<table border="1">
  <c:forEach var="e" items="${valdadorForm.form.elements}">
    <c:choose>
      <c:when test="${e.grid}">
        <tr><th colspan="2"><c:out value="${e.getGrid().title}"/></th></tr>
        <c:forEach var="f" items="${e.getGrid().fields}">
          <tr><th><c:out value="${f.variableName}"/></th><td><c:out value="${valdadorForm.values[f.variableId]}"/></td></tr>
        </c:forEach>
      </c:when>
      <c:otherwise>
        <c:if test="${not e.field.hidden}">
          <tr><th><label for="<c:out value="${e.field.variableId}"/>"><c:out value="${e.field.variableName}"/></label></th><td><c:choose>
            <c:when test="${e.field.readOnly}"><c:out value="${valdadorForm.values[e.field.variableId]}"/></c:when>
            <c:otherwise><input type="text" id="<c:out value="${e.field.variableId}"/>" name="<c:out value="${e.field.variableId}"/>" value="<c:out value="${valdadorForm.values[e.field.variableId]}"/>"/></c:otherwise>
          </c:choose></td></tr>
        </c:if>
      </c:otherwise>
    </c:choose>
  </c:forEach>
</table>
<p><label for="taskComment">Task comment</label> <textarea id="taskComment"></textarea></p>
<p><c:forEach var="b" items="${valdadorForm.form.buttons}"><button type="button" data-action="<c:out value="${b.actionName}"/>"><c:out value="${b.buttonName}"/></button> </c:forEach></p>
</form>
<p id="answer" style="display:none"></p>
<script>
  var systemParameters = JSON.parse("${systemParameters}");
  var systemContext = JSON.parse("${systemContext}");
  var activityDelegations = JSON.parse("${activityDelegations}");
  function show(text) {
    var p = document.getElementById('answer');
    p.textContent = text;
    p.style.display = 'block';
  }
  document.querySelectorAll('#form button[data-action]').forEach(function (b) {
    b.addEventListener('click', function () {
      var body = new URLSearchParams(new FormData(document.getElementById('form')));
      body.append('actionName', b.getAttribute('data-action'));
      var comment = document.getElementById('taskComment');
      var added = !comment.value ? Promise.resolve({success: true})
        : fetch('${pageContext.request.contextPath}/form/comments/add', {method: 'POST', credentials: 'same-origin',
            body: new URLSearchParams({processId: body.get('processId'), activityId: body.get('activityId'), comment: comment.value})})
          .then(function (r) { return r.ok ? r.json() : {message: 'The comment was not added (' + r.status + ')'}; });
      added.then(function (c) {
          if (!c.success) return show(c.message);
          comment.value = '';
          return fetch('${pageContext.request.contextPath}/api/form/accept', {method: 'POST', body: body, credentials: 'same-origin'})
            .then(function (r) { return r.ok ? r.json() : {failed: r.status}; });
        })
        .then(function (a) {
          if (!a) return;
          if (a.failed) return show('The task was not accepted (' + a.failed + ')');
          if (a.success) {
            document.querySelectorAll('#form button').forEach(function (x) { x.disabled = true; });
            return show('The task is accepted');
          }
          var errors = Object.keys(a.errors || {}).map(function (id) { return id + ': ' + a.errors[id].join(', '); });
          show((a.messages || []).concat(errors).join(' '));
        });
    });
  });
</script>
</body></html>

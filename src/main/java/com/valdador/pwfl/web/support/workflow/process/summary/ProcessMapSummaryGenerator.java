/*
 * Builds an HTML fragment that summarises a generated process: a bold heading, then the agent
 * text, the process name, its activity names and its variable names with localized types. Each
 * section appears only when it has content. Headings come from messageHelperBean by message key.
 * The agent text and all names pass through escapeHtml before they are appended, while tags and
 * messages are appended raw.
 */
package com.valdador.pwfl.web.support.workflow.process.summary;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.impl.util.StringUtils;
import com.valdador.pwfl.web.dto.workflow.process.map.ActivityDto;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessMapSummaryGenerator {

	private final MessageHelperBean messageHelperBean;

	final String BOLD_TAG_BEGIN = "<b>";
	final String BOLD_TAG_END   = "</b>";
	final String NEW_LINE_TAG   = "<br>";

	/**
	 * Sections are separated by <br>, and the last variable name gets no trailing break.
	 * processDto and its activity and variable lists are dereferenced without a check, so none may
	 * be null.
	 */
	public String generateSummary(String agentSummary, ProcessDto processDto) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(BOLD_TAG_BEGIN)
				.append(messageHelperBean.getMessage("Podsumowanie"))
				.append(BOLD_TAG_END)
				.append(NEW_LINE_TAG);

		if (StringUtils.isNotBlank(agentSummary)) {
			stringBuilder.append(escapeHtml(agentSummary)).append(NEW_LINE_TAG);
		}

		if (StringUtils.isNotBlank(processDto.getName())) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_proces"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			stringBuilder.append(escapeHtml(processDto.getName())).append(NEW_LINE_TAG);
		}

		if (!processDto.getActivities().isEmpty()) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_zadania"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			// Activity names are joined with line breaks. For example, "A" and "B<x>" give
			// "A<br>B&lt;x&gt;".
			String activityNames = processDto.getActivities().stream()
					.map(ActivityDto::getName)
					.map(this::escapeHtml)
					.collect(Collectors.joining(NEW_LINE_TAG));

			stringBuilder.append(activityNames).append(NEW_LINE_TAG);
		}

		if (!processDto.getVariables().isEmpty()) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_zmienne"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			// Each variable becomes its escaped name followed by the message for key
			// VariableType_<type> in brackets; for name "a<b" of type T this is "a&lt;b(" +
			// message of VariableType_T + ")".
			String variableNames = processDto.getVariables().stream()
					.map(variableDto ->
							escapeHtml(variableDto.getName()) +
									"(" +
									messageHelperBean.getMessage("VariableType_" + variableDto.getType()) +
									")")
					.collect(Collectors.joining(NEW_LINE_TAG));

			stringBuilder.append(variableNames);
		}

		return stringBuilder.toString();
	}

	/**
	 * Null passes through unchanged instead of reaching htmlEscape.
	 */
	private String escapeHtml(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}

}

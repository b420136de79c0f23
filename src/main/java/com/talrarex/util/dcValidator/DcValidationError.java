/*
 * Builds the localized HTML message shown when a data chooser fails validation. The data chooser
 * id, and optionally the id of the mapped field with the bad value, are resolved to display names
 * through the XPDL translations of the package that owns the given process definition. The private
 * getMessage then appends either a clause naming the bad field or a plain invalid-value clause.
 * Both translators take the locale that LocaleContextHolder holds when the object is created.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DcValidationError {

	private final String datachooserId;
	private final String mappingVariableId;
	private I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
	private I18N i18n = new I18N(LocaleContextHolder.getLocale());

	public DcValidationError(String datachooserId) {
		this.datachooserId = datachooserId;
		this.mappingVariableId = null;
	}

	public DcValidationError(String datachooserId, String mappingVariableId) {
		this.mappingVariableId = mappingVariableId;
		this.datachooserId = datachooserId;
	}

	public String getMessage(String procDefId) {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		
		String datachooserPart = "<b>" + xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(this.datachooserId).getKey()) + "</b>";
		return getMessage(procDefId, datachooserPart);
	}

	public String getVariableSetMessage(String procDefId, String variableSetTitle, String rowNumber) {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		
		String datachooserPart = "<b>" + xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(this.datachooserId).getKey()) + "</b>" + " ";
		// The table title is added only when non-empty and is HTML-escaped first.
		if(!StringUtils.isEmpty(variableSetTitle)) {
			datachooserPart += i18n.getString("w_tabelce_dynamicznej") + " " + "<b>" + StringEscapeUtils.escapeHtml(variableSetTitle) + "</b>" + " ";
		}
		// rowNumber is zero-based and must parse as an int: "0" is shown as row 1, and non-numeric
		// text throws NumberFormatException.
		datachooserPart += i18n.getString("w_wierszu") + " " + "<b>" + (Integer.parseInt(rowNumber) + 1) + "</b>";
		
		return getMessage(procDefId, datachooserPart);
	}

	private String getMessage(String procDefId, String datachooserPart) {
		String message = i18n.getString("Lista_rozwijana") + " " + datachooserPart + " ";

		// With a mapping variable id, the message names that field. The single-argument
		// constructor leaves the id null, which gives the generic invalid-value text ending in
		// '!'.
		if (!StringUtils.isEmpty(mappingVariableId)) {
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
			message += i18n.getString("nie_moze_zostac_zweryfikowana_z_powodu_blednej_wartosci_w_polu");
			message += " <b>" + xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forDataField(this.mappingVariableId).getKey()) + "</b>";
		} else {
			message += i18n.getString("posiada_nieprawidlowa_wartosc") + "!";
		}

		return message;
	}

	public String getDatachooserId() {
		return datachooserId;
	}
	public String getMappingVariableId() {
		return mappingVariableId;
	}
}

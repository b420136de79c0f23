/*
 * Records a document class association. The base class, associated class, displayed indexes and
 * separator are copied as given, while the associated index pairs are rewritten into a readable
 * arrow form. Entries are inserted in a fixed order. A missing or malformed pair list throws
 * inside the helpers, and the whole result falls back to an empty map after logging.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddDocumentClassAssociationFormatter extends Formatter {

	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	private static final String associatedIndexesKey = "associatedIndexes";
	private static final String displayedIndexesKey = "displayedIndexes";
	private static final String separatorKey = "separator";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			final String baseClass = params.get(baseClassKey);
			final String associatedClass = params.get(associatedClassKey);
			final String associatedIndexes = params.get(associatedIndexesKey);
			final String displayedIndexes = params.get(displayedIndexesKey);
			final String separator = params.get(separatorKey);
			
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.BASE_CLASS.toString(), baseClass);
			formatedParams.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), associatedClass);
			formatedParams.put(AuditParamsNames.ASSOCIATED_INDEXES.toString(), getAssociatedIndexes(associatedIndexes));
			formatedParams.put(AuditParamsNames.DISPLAYED_INDEXES.toString(), displayedIndexes);
			formatedParams.put(AuditParamsNames.SEPARATOR.toString(), separator);
			
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Splits on ";" and rejoins with "; ", rewriting each pair, so "a,b;c,d" becomes "a -> b; c ->
	 * d". A trailing ";" adds no extra pair because split drops trailing empty strings.
	 */
	private String getAssociatedIndexes(String joinedAssociatedIndexes) {
		return Arrays.stream(joinedAssociatedIndexes.split(";")).map(this::getIndexesPair).collect(Collectors.joining("; "));
	}

	/**
	 * Only the first two comma-separated parts are used, so "a,b,c" gives "a -> b". A part without
	 * a comma, such as "a" or an empty list, throws ArrayIndexOutOfBoundsException.
	 */
	private String getIndexesPair(String joinedIndexes) {
		String[] indexes = joinedIndexes.split(",");
		return indexes[0] + " -> " + indexes[1];
	}
}

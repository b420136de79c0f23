package com.valdador.pwfl.archive;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.transform.BasicTransformerAdapter;

/**
 * Turns a row of the document finder's query on a class's index table (the row's id, expired flag,
 * expiration date and one column idx000&lt;id&gt; per index, with the file's entity) into the
 * document with its index values.
 */
public class WfDocumentTransformer extends BasicTransformerAdapter {

	private static final long serialVersionUID = 1L;

	private final List<DocumentClassIndex> indexes;
	private final Long documentClassId;

	public WfDocumentTransformer(List<DocumentClassIndex> indexes, Long documentClassId) {
		this.indexes = indexes;
		this.documentClassId = documentClassId;
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		WfDocument document = new WfDocument();
		document.setDocumentClassId(documentClassId);
		for (int i = 0; i < tuple.length; i++) {
			if (tuple[i] instanceof WfFile) {
				document.setFile((WfFile) tuple[i]);
			} else if ("id".equalsIgnoreCase(aliases[i])) {
				document.setId(((Number) tuple[i]).longValue());
			} else if ("expired".equalsIgnoreCase(aliases[i])) {
				document.setExpired(tuple[i] != null && ((Number) tuple[i]).intValue() == 1);
			} else if ("expiretion_date".equalsIgnoreCase(aliases[i])) {
				document.setExpirationDate((Date) tuple[i]);
			}
		}
		for (DocumentClassIndex index : indexes) {
			for (int i = 0; i < aliases.length; i++) {
				if (("idx000" + index.getId()).equalsIgnoreCase(aliases[i])) {
					List<String> comboValues = index.getValues() == null ? null : Arrays.asList(index.getValues().split("\n"));
					document.addIndex(new IndexInfo(index.getId(), index.getName(), tuple[i], index.getType(), comboValues));
				}
			}
		}
		return document;
	}
}

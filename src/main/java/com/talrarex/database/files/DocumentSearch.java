/*
 * Builds and runs a native SQL search over the document file versions of one document class,
 * joined with that class's index table pm_idx000<classId>. Setup must start with addIndexes,
 * called directly or through addDocClassRestriction; every other add* method returns null until
 * then. Each add* call appends text to the shared WHERE, ORDER BY or shown-column state and
 * returns the same object for chaining. list() and count() lazily open one Hibernate session that
 * runs a count query and a paged list query and turns the rows into ExtendedDocumentData; any
 * later add* call discards the cached results. Static helpers build searches from a Struts form or
 * an index map, collect the documents named by a process variable, and map file ids to their
 * newest versions over plain JDBC.
 */
package com.talrarex.database.files;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.NumericUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Each instance holds mutable query builders, cached results and SimpleDateFormat instances, so
 * one object serves one search built and read on one thread.
 */
public class DocumentSearch {
	private static Logger log = Logger.getLogger(DocumentSearch.class);
	/**
	 * Used both for the index table name and for its column names: class id 5 gives table
	 * pm_idx0005, and index id 12 gives column idx00012.
	 */
	private static final String columnNamePrefix = "idx000";

	/**
	 * Formats the expiration and document date strings and any Date value in the extra shown
	 * columns.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Formats the values of "date" type indexes, so only the day part is shown.
	 */
	private final SimpleDateFormat onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Built in the constructor from the locale's symbols, with the separator taken from
	 * NumericUtils; the pattern drops trailing zeros, so 2.50 prints as "2.5" and 3.0 as "3".
	 */
	private final DecimalFormat decimalFormat;

	// mapa zawierajaca nazwy kolumn zwracanych przez zapytanie oraz ich typy
	private static final Map<String, Type> LIST_QUERY_SCALARS = new HashMap<String, Type>(18, 1);
	// mapa wartosci zwracanych przez zapytanie liczace wszystkie dokumenty
	private static final Object[][] COUNT_QUERY_SCALARS = { { "count", StandardBasicTypes.INTEGER } };
	// operatory porownania dopuszczalne w warunkach na indeksach
	private static final String[] COMPARISON_OPERATORS = { "=", "<>", "!=", "<", ">", "<=", ">=" };

	static {
		// initialize mapa nazw kolumn i ich typow
		LIST_QUERY_SCALARS.put("id", StandardBasicTypes.LONG);
		// Keys must match the column names or aliases returned by the list query; execute copies
		// this map, adds one entry per index column and reads each row's values by these same
		// keys.
		LIST_QUERY_SCALARS.put("file_size", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("description", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("file_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("org_name", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("uploader", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("files_fileid", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("file_versions_id", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("version", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("checkout_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("checkin_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("checkout_user", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("state", StandardBasicTypes.STRING);
		LIST_QUERY_SCALARS.put("replace_date", StandardBasicTypes.TIMESTAMP);
		LIST_QUERY_SCALARS.put("newest_fileid", StandardBasicTypes.LONG);
		LIST_QUERY_SCALARS.put("file_comment", StandardBasicTypes.STRING);
	}

	private String user = "";
	/**
	 * Copied into every result's rights; any value other than -651234 makes addIndexes append the
	 * rights condition for the user.
	 */
	private long allRights = 0;
	/**
	 * Stays null until addIndexes accepts an array, and each other builder returns null while it
	 * is null. Element 0 is the document class line, and elements 1 onward are index lines.
	 */
	private VariableListForm[] variables = null;
	/**
	 * Both values are clamped to 0 or more by addLimitOffset and passed to SimpleQuery.list as
	 * given.
	 */
	private int limit = 0;
	private int offset = 0;
	/**
	 * The four builders are joined in execute: the count query wraps SELECT, FROM and WHERE, and
	 * the list query also appends ORDER BY.
	 */
	private StringBuilder buildSelect = new StringBuilder();
	private StringBuilder buildFrom = new StringBuilder();
	private StringBuilder buildWhere = new StringBuilder();
	private StringBuilder buildOrderBy = new StringBuilder();
	private String indexesTableName = "";
	/**
	 * The first shownIndexesCount entries are index column names from addIndexes; later entries
	 * are columns added by the date, author, version, state, checkout, comment and file-name
	 * methods, in call order. Numeric addOrder indexes into this list.
	 */
	private List<String> shownVariables = new ArrayList<String>();
	/**
	 * -1 marks results as not yet loaded or stale; execute sets it from the count query, and
	 * resetQuery or a failure sets it back.
	 */
	private int countAll = -1;
	/**
	 * Set once at the end of addIndexes; execute uses it to tell index columns apart from the
	 * extra columns in shownVariables.
	 */
	private int shownIndexesCount = 0;

	private List<ExtendedDocumentData> results = new ArrayList<ExtendedDocumentData>();

	/**
	 * Remains 0 when the class line's value is not a valid long.
	 */
	private Long docClassId = 0L;

	/**
	 * The search user is passed to every result document and to the rights condition.
	 */
	public DocumentSearch(String userName, long allRights) {
		this.user = userName;
		this.allRights = allRights;
		// initialize decimal format
		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
		// Replaces only the decimal separator and keeps the other locale symbols.
		decimalFormatSymbols.setDecimalSeparator(NumericUtils.getDecimalSeparator());
		decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
	}

	/**
	 * Wraps the id in a one-line array, so addIndexes adds the class join and the rights condition
	 * but no index condition.
	 */
	public DocumentSearch addDocClassRestriction(String docClassId) {
		VariableListForm[] variableListForm = new VariableListForm[1];
		VariableListForm docClassVariable = new VariableListForm();
		docClassVariable.setVarName("DocClassId");
		docClassVariable.setVarValue(docClassId);
		variableListForm[0] = docClassVariable;
		return addIndexes(variableListForm);
	}

	/**
	 * Returns null unless element 0 names DocClassId, compared case-insensitively;
	 * buildFromIndexesMap's "docClassId" therefore passes. Index lines add their conditions to
	 * WHERE and, when their show flag is "on", their columns to shownVariables.
	 */
	public DocumentSearch addIndexes(VariableListForm[] variableListForm) {
		if (variableListForm == null || variableListForm.length <= 0 || variableListForm[0] == null || variableListForm[0].VarName == null
				|| variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0)
			return null;

		variables = variableListForm;
		try {
			docClassId = Long.parseLong(variables[0].getVarValue());
		} catch (Exception e) {
		}
		// name of table which contains indexes from document
		indexesTableName = String.format("pm_%s%d", columnNamePrefix, docClassId);
		// create SELECT statement
		buildSelect.append(String.format(" SELECT %s, %s, %s.*", pm_filesCols, pm_file_versionsCols, indexesTableName));
		// create FROM statement with joins between tables
		buildFrom.append(String.format(" FROM  pm_file_versions JOIN pm_files on pm_files.id=pm_file_versions.fileid JOIN %s ON %s.fileid=pm_file_versions.newest_fileid", indexesTableName, indexesTableName));
		// create WHERE statement
		String where = String.format(" WHERE 1=1");
		// Starting with 1=0 style "1=1" lets every later condition begin with " and" or " AND"
		// without a first-condition check.
		buildWhere.append(where);

		VariableListForm var;
		String name, type, id, value, show;
		// add appropriate conditions to query
		for (int i = 1; i < variableListForm.length; i++) {
			var = variableListForm[i];
			// first three attributes are mandatory
			name = var.getVarName();
			type = var.getVarType();
			id = var.getVarID();
			if (name == null || type == null || id == null) {
				// The first line missing a name, type or id ends the scan, and later lines are
				// ignored; execute's two loops stop at the same line, so the scalars and values
				// stay aligned with the conditions.
				break;
			}
			// Non-numeric ids are skipped before they are used in a column name, and they are not
			// added to shownVariables.
			if (!StringUtils.isNumeric(id)) {
				log.error("Invalid index id: " + id);
				continue;
			}

			value = var.getVarValue();
			show = var.getVarShow();
			// The column is listed for display even when its condition is later skipped for a bad
			// operator or number.
			if (show != null && show.compareToIgnoreCase("on") == 0) {
				// add column to shownVariables list if it is needed to be shown
				String columnName = String.format("%s%s", columnNamePrefix, id);
				shownVariables.add(columnName);
			}

			// create conditions for where statement depending on data type
			if (value != null && (!value.equals("") || type.compareToIgnoreCase("custom") == 0)) {
				String columnName = String.format("%s%s", columnNamePrefix, id);
				if (type.compareToIgnoreCase("string") == 0 || type.compareToIgnoreCase("list") == 0) {
					// jesli string lub list
					value = value.replaceAll("\\\\", "\\\\\\\\");
					// Every backslash in the value has just been doubled, so a\b is passed as a\\b
					// before DBUtils.CreatWhereStatement builds the condition.
					buildWhere.append(DBUtils.CreatWhereStatement("", columnName, value, true));
				} else if (type.compareToIgnoreCase("integer") == 0 || type.compareToIgnoreCase("float") == 0 || type.compareToIgnoreCase("custom") == 0) {
					// jesli integer, float lub custom
					if (type.compareToIgnoreCase("float") == 0) {
						// Lets a comma-decimal entry such as "2,5" parse as 2.5.
						value = value.replace(",", ".");
					}
					// Only a "custom" line can reach here with an empty value, because the entry
					// check above lets no other empty value through.
					if (value.equals("")) {
						value = null;
					}
					// Any operator outside COMPARISON_OPERATORS drops this line's condition; a
					// missing operator means "=".
					String operator = getComparisonOperator(var.getVarOperator());
					if (operator == null) {
						log.error("Invalid operator: " + var.getVarOperator());
						continue;
					}
					// Integer and float values are normalised through BigDecimal, so " 1E+3 "
					// becomes "1000" and "2.50" stays "2.50"; a non-number is logged and drops the
					// condition. "custom" values are used verbatim.
					if (type.compareToIgnoreCase("custom") != 0) {
						try {
							value = new BigDecimal(value.trim()).toPlainString();
						} catch (NumberFormatException nfe) {
							log.error(nfe.getMessage(), nfe);
							continue;
						}
					}
					// No spaces are inserted, giving text such as " and idx00012>=1000".
					buildWhere.append(String.format(" and %s%s%s", columnName, operator, value));
				} else if (type.compareToIgnoreCase("date") == 0) {
					// jesli date
					try {
						String operator = getComparisonOperator(var.getVarOperator());
						if (operator == null) {
							log.error("Invalid operator: " + var.getVarOperator());
							continue;
						}
						// The value is turned into a database timestamp literal by
						// getDateQueryPart; a value that does not parse is logged and adds no
						// condition.
						buildWhere.append(String.format(" and %s%s%s", columnName, operator, getDateQueryPart(value)));
					} catch (ParseException pe) {
						log.error(pe.getMessage(), pe);
					}
				}
			}
		}

		// Fixed here, so entries that later add* calls append to shownVariables fall after this
		// count.
		shownIndexesCount = shownVariables.size();
		// findDocumentsForProcess passes -651234, and for that value no rights condition is
		// appended.
		if (allRights != -651234) {
			// restricts user rights
			String rightsConditions = Authorization.GetDocClassConditionProtection(" ", user, String.valueOf(docClassId));
			log.debug("DocClassConditionProtection: " + rightsConditions);
			buildWhere.append(rightsConditions);
		}
		resetQuery();
		return this;
	}

	/**
	 * Adds inclusive bounds on pm_files.file_date. A bound accepts "yyyy-MM-dd" or "yyyy-MM-dd
	 * HH:mm", and an empty or null bound is left out.
	 */
	public DocumentSearch addDates(String startDate, String finishDate, boolean show) {
		if (variables == null)
			return null;
		try {
			// add conditions for date
			if (startDate != null && !startDate.equals("")) {
				buildWhere.append(String.format(" AND pm_files.file_date>=%s", getDateQueryPart(startDate)));
			}
			if (finishDate != null && !finishDate.equals("")) {
				buildWhere.append(String.format(" AND pm_files.file_date<=%s", getDateQueryPart(finishDate)));
			}
			if (show) {
				// The name has no table prefix, so execute reads it from the row as it is.
				shownVariables.add("file_date");
			}
			resetQuery();
		} catch (ParseException pe) {
			log.error(pe.getMessage(), pe);
		}
		return this;
	}

	/**
	 * Same as addDates, but filters and shows pm_file_versions.checkout_date.
	 */
	public DocumentSearch addCheckOutDates(String startDate, String finishDate, boolean show) {
		if (variables == null)
			return null;
		try {
			// add conditions for date
			if (startDate != null && !startDate.equals("")) {
				buildWhere.append(String.format(" AND pm_file_versions.checkout_date>=%s", getDateQueryPart(startDate)));
			}
			if (finishDate != null && !finishDate.equals("")) {
				buildWhere.append(String.format(" AND pm_file_versions.checkout_date<=%s", getDateQueryPart(finishDate)));
			}
			if (show) {
				shownVariables.add("checkout_date");
			}
			resetQuery();
		} catch (ParseException pe) {
			log.error(pe.getMessage(), pe);
		}
		return this;
	}

	/**
	 * A sort type of 1 means DESC, and any other positive value means ASC. A column number of 2
	 * maps to shownVariables[0], and 3 maps to shownVariables[1]. A column number above
	 * shownVariables.size()+1 makes get throw IndexOutOfBoundsException.
	 */
	public DocumentSearch addOrder(int iSortOrderType, int iSortColumnNr) {
		if (variables == null)
			return null;
		// A non-positive type or a column number of 0 or 1 adds no ordering but still clears
		// cached results.
		if (iSortOrderType <= 0 || iSortColumnNr <= 1) {
			resetQuery();
			return this;
		}
		// add orderBy clause base on parameters
		if (buildOrderBy.length() == 0) {
			buildOrderBy.append("ORDER BY ");
		} else {
			buildOrderBy.append(", ");
		}
		String columnName = shownVariables.get(iSortColumnNr - 2);
		// Records the version sort, so the by-name overload does not add it a second time.
		if (PARAMS_FILE_VERSIONS_VERSION.equals(columnName)) {
			this.sortByVersion = true;
		}
		buildOrderBy.append(String.format("%s %s", columnName, iSortOrderType == 1 ? "DESC" : "ASC"));
		resetQuery();
		return this;
	}

	/**
	 * The column name is appended as given, and repeated calls add further sort keys after a
	 * comma.
	 */
	public DocumentSearch addOrder(int sortOrderType, String sortColumnName) {
		if (variables == null)
			return null;
		
		// Returns before resetQuery, so cached results stay valid in this case.
		if (sortByVersion && PARAMS_FILE_VERSIONS_VERSION.equals(sortColumnName)) {
			// sortowanie wg wersji zostalo juz dodane
			return this;
		}
		
		// add orderBy clause base on parameters
		if (buildOrderBy.length() == 0) {
			buildOrderBy.append("ORDER BY ");
		} else {
			buildOrderBy.append(", ");
		}
		
		buildOrderBy.append(String.format("%s %s", sortColumnName, sortOrderType == 1 ? "DESC" : "ASC"));
		resetQuery();
		return this;
	}

	/**
	 * Empty or unparsable bounds count as 0. A lower bound is added only when it is above 1, and
	 * an upper bound only when it is above 0; from "2" with an empty to gives " AND
	 * pm_file_versions.version >= 2".
	 */
	public DocumentSearch addBetweenVersions(String from, String to, boolean showVersion) {
		if (variables == null)
			return null;
		int iFrom = 0;
		int iTo = 0;
		try {
			iFrom = Integer.parseInt(from);
		} catch (Exception e) {
		}
		try {
			iTo = Integer.parseInt(to);
		} catch (Exception e) {
		}
		if (iFrom > 1) {
			buildWhere.append(String.format(" AND pm_file_versions.version >= %d", iFrom));
		}
		if (iTo > 0) {
			buildWhere.append(String.format(" AND pm_file_versions.version <= %d", iTo));
		}
		if (showVersion) {
			// execute strips everything up to the dot and reads this column as "version".
			shownVariables.add("pm_file_versions.version");
		}
		resetQuery();
		return this;
	}

	/**
	 * An empty or null author adds no condition, but a show flag still adds the uploader column.
	 */
	public DocumentSearch addAuthorRestriction(String author, boolean showAuthor) {
		if (variables == null)
			return null;
		// add conditions for author
		if (author != null && !author.equals("")) {
			String where = DBUtils.CreatWhereStatement("", "pm_files.uploader", author, true);
			buildWhere.append(where);
		}
		resetQuery();

		if (showAuthor) {
			shownVariables.add("uploader");
		}
		return this;
	}

	/**
	 * The parameter user shadows the field user, so the condition uses the passed checkout user,
	 * not the search user.
	 */
	public DocumentSearch addCheckOutUserRestriction(String user, boolean showCheckOutUser) {
		if (variables == null)
			return null;
		if (user != null && !user.equals("")) {
			String where = DBUtils.CreatWhereStatement("", "pm_file_versions.checkout_user", user, true);
			buildWhere.append(where);
		}
		resetQuery();

		if (showCheckOutUser) {
			shownVariables.add("checkout_user");
		}
		return this;
	}

	/**
	 * Filters on the version comment; the shown column is read from the file_comment alias.
	 */
	public DocumentSearch addCommentRestriction(String comment, boolean showComment) {
		if (variables == null)
			return null;
		// add conditions for comment
		if (comment != null && !comment.equals("")) {
			String where = DBUtils.CreatWhereStatement("", "pm_file_versions.file_comment", comment, true);
			buildWhere.append(where);
		}
		resetQuery();

		if (showComment) {
			shownVariables.add("file_comment");
		}
		return this;
	}

	/**
	 * Filters on the original file name stored in pm_files.org_name.
	 */
	public DocumentSearch addOrgFileNameRestriction(String orgFileName, boolean showOrgFileName) {
		if (variables == null)
			return null;
		// add conditions for original file name
		if (orgFileName != null && !orgFileName.equals("")) {
			String where = DBUtils.CreatWhereStatement("", "pm_files.org_name", orgFileName, true);
			buildWhere.append(where);
		}
		resetQuery();

		if (showOrgFileName) {
			shownVariables.add("org_name");
		}
		return this;
	}

	/**
	 * Only a value equal to STATE_EDIT or STATE_READY, ignoring case, adds a condition. Null or
	 * any other value filters nothing, but the state column can still be shown.
	 */
	public DocumentSearch addDocumentStateRestriction(String state, boolean showState) {
		if (variables == null)
			return null;
		if (state != null) {
			if (state.compareToIgnoreCase(FileVersions.State.STATE_EDIT.toString()) == 0) {
				buildWhere.append(String.format(" AND pm_file_versions.state='%s'", FileVersions.State.STATE_EDIT));
			} else if (state.compareToIgnoreCase(FileVersions.State.STATE_READY.toString()) == 0) {
				buildWhere.append(String.format(" AND pm_file_versions.state='%s'", FileVersions.State.STATE_READY));
			}
		}
		resetQuery();

		if (showState) {
			shownVariables.add("state"); // FileVersions.state
		}
		return this;
	}

	/**
	 * Keeps only the rows whose version row points at itself as the newest file.
	 */
	public DocumentSearch addOnlyNewestRestriction() {
		if (variables == null)
			return null;
		buildWhere.append(" AND pm_file_versions.fileid=pm_file_versions.newest_fileid");
		resetQuery();
		return this;
	}

	/**
	 * Negative values are stored as 0.
	 */
	public DocumentSearch addLimitOffset(int limit, int offset) {
		if (variables == null)
			return null;
		this.limit = (limit > 0) ? limit : 0;
		this.offset = (offset > 0) ? offset : 0;
		resetQuery();
		return this;
	}

	/**
	 * The parentheses keep an OR chain grouped: "pm_files.id=3 OR pm_files.id=7" becomes " AND
	 * (pm_files.id=3 OR pm_files.id=7)".
	 */
	public DocumentSearch addCustomRestriction(String sqlCondidion) {
		if (variables == null)
			return null;
		buildWhere.append(String.format(" AND (%s)", sqlCondidion));
		resetQuery();
		return this;
	}

	/**
	 * Only discards results after an execution has filled them; the next list() or count() then
	 * runs the queries again.
	 */
	private void resetQuery() {
		if (countAll != -1) {
			countAll = -1;
			results = new ArrayList<ExtendedDocumentData>();
		}
	}

	/**
	 * Runs both queries in one session and transaction. countAll is set before the list query, and
	 * results are filled row by row.
	 */
	private void execute() {
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// prepare and execut count query
			String countQuery = String.format("SELECT count(*) as count FROM (%s %s %s) sth", buildSelect, buildFrom, buildWhere);
			log.debug(String.format("executing count query:\t%s", countQuery));
			SimpleQuery countSimpleQuery = new SimpleQuery(countQuery, COUNT_QUERY_SCALARS);
			countAll = (Integer) countSimpleQuery.uniqueResult(session);
			// prepare and exeute list query
			String listQuery = String.format("%s %s %s %s", buildSelect, buildFrom, buildWhere, buildOrderBy);
			log.debug(String.format("executing list query:\t%s", listQuery));

			// Copies the static map so each search can add its own index column types without
			// changing the shared one.
			Map<String, Type> scalars = new HashMap<String, Type>(LIST_QUERY_SCALARS);
			VariableListForm var;
			String name, type, id;
			for (int i = 1; i < variables.length; i++) {
				var = variables[i];
				// first three attributes are mandatory
				name = var.getVarName();
				type = var.getVarType();
				id = var.getVarID();
				if (name == null || type == null || id == null) {
					break;
				}
				String indexColumnName = String.format("%s%s", columnNamePrefix, id);

				// "custom" lines get no type entry here, and further down their values fall
				// through every branch and become "".
				if (type.compareToIgnoreCase("string") == 0 || type.compareToIgnoreCase("list") == 0) {
					scalars.put(indexColumnName, StandardBasicTypes.STRING);
				} else if (type.compareToIgnoreCase("float") == 0) {
					scalars.put(indexColumnName, StandardBasicTypes.DOUBLE);
				} else if (type.compareToIgnoreCase("integer") == 0) {
					scalars.put(indexColumnName, StandardBasicTypes.LONG);
				} else if (type.compareToIgnoreCase("date") == 0) {
					scalars.put(indexColumnName, StandardBasicTypes.TIMESTAMP);
				}
			}
			SimpleQuery listSimpleQuery = new SimpleQuery(listQuery, scalars);
			// Only this list query applies offset and limit.
			List<Map<String, Object>> resultSetList = listSimpleQuery.list(session, offset, limit);
			// create result object and paste results to them
			for (Map<String, Object> resultSet : resultSetList) {
				ExtendedDocumentData document = new ExtendedDocumentData(user);
				// paste beacic datas
				document.setLDocumentId((Long) resultSet.get("id"));
				document.setLDocClassId(docClassId);
				document.setSize((Long) resultSet.get("file_size"));
				document.setDescription((String) resultSet.get("description"));
				document.setDate((Date) resultSet.get("file_date"));
				document.setOrg_name((String) resultSet.get("org_name"));
				Date tmpDate = (Date) resultSet.get("expiretion_date");
				if (tmpDate != null) {
					// A missing date is formatted from 0 milliseconds, which is the epoch as seen
					// in the JVM's default time zone, instead of being left empty.
					document.setSExpiretionDate(dateFormat.format(tmpDate.getTime()));
				} else {
					document.setSExpiretionDate(dateFormat.format(0));
				}
				tmpDate = (Date) resultSet.get("file_date");
				if (tmpDate != null) {
					document.setSDocumentDate(dateFormat.format(tmpDate.getTime()));
				} else {
					document.setSDocumentDate(dateFormat.format(0));
				}
				document.setLDocumentRights(allRights);
				document.setOwner((String) resultSet.get("uploader"));
				FileVersions fileVersions = new FileVersions();
				fileVersions.setFileid((Long) resultSet.get("files_fileid"));
				// create file version
				Long fileVersionsId = (Long) resultSet.get("file_versions_id");
				// When the row has no positive version id, defaults are used instead: version 1,
				// no state, and the newest file id taken from the document.
				if (fileVersionsId != null && fileVersionsId > 0) {
					fileVersions.setId(fileVersionsId);
					fileVersions.setParent_fileid(null);
					fileVersions.setVersion((Long) resultSet.get("version"));
					fileVersions.setCheckout_date((Date) resultSet.get("checkout_date"));
					fileVersions.setCheckin_date((Date) resultSet.get("checkin_date"));
					fileVersions.setCheckout_user((String) resultSet.get("checkout_user"));
					fileVersions.setState((String) resultSet.get("state"));
					fileVersions.setReplace_date((Date) resultSet.get("replace_date"));
					fileVersions.setNewest_fileid((Long) resultSet.get("newest_fileid"));
					fileVersions.setComment((String) resultSet.get("file_comment"));
				} else {
					fileVersions.setVersion(1L);
					fileVersions.setState(null);
					fileVersions.setNewest_fileid(document.getLFileId());
				}
				document.setFileVersions(fileVersions);

				// paste indexes
				for (int i = 1; i < variables.length; i++) {
					var = variables[i];
					// first three attributes are mandatory
					name = var.getVarName();
					type = var.getVarType();
					id = var.getVarID();
					if (name == null || type == null || id == null) {
						break;
					}
					String value = "";
					String indexColumnName = String.format("%s%s", columnNamePrefix, id);
					Object idxValue = resultSet.get(indexColumnName);
					if (idxValue == null) {
						value = "";
					} else if (type.compareToIgnoreCase("string") == 0 || type.compareToIgnoreCase("list") == 0) {
						value = value + (String) resultSet.get(indexColumnName);
					} else if (type.compareToIgnoreCase("float") == 0) {
						// The value is formatted with decimalFormat, so a stored 2.50 is shown as
						// "2.5".
						value = value + decimalFormat.format((Double) resultSet.get(indexColumnName));
					} else if (type.compareToIgnoreCase("integer") == 0) {
						value = value + (Long) resultSet.get(indexColumnName);
					} else if (type.compareToIgnoreCase("date") == 0) {
						Date date = (Date) resultSet.get(indexColumnName);
						value = value + ((date == null) ? "" : onlyDateFormat.format(new Date(date.getTime())));
					}

					if (var.getVarShow() != null && var.getVarShow().compareToIgnoreCase("on") == 0) {
						// Index IndexData carries the numeric index id and the line's name, while
						// the extra columns below use id 0 and no name.
						IndexData indexData = new IndexData(new Long(id), value);
						indexData.setName(name);

						document.getAlIndecies().add(indexData);
					}
				}
				// Each extra column is read by the part of its name after the first dot:
				// "pm_file_versions.version" is read as "version", and "uploader" as "uploader".
				// Dates use dateFormat, and null values stay null.
				for (int i = shownIndexesCount; i < shownVariables.size(); i++) {
					// the extra columns are columns of the list query, read by their alias
					name = shownVariables.get(i);
					Object value = resultSet.get(name.substring(name.indexOf('.') + 1));
					IndexData indexData = new IndexData(0L, value instanceof Date ? dateFormat.format(value) : value == null ? null : value.toString());
					document.getAlIndecies().add(indexData);
				}

				results.add(document);
			}

			// Commits only after every row has been built, so a failure on any row rolls back and
			// leaves no partial results.
			transaction.commit();
		} catch (Exception e) {
			log.error("Problem z wykonywaniem polaczenia z baza danych", e);
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			// Clears the state so a later list() or count() tries again; the IllegalStateException
			// hands callers an unchecked error.
			countAll = -1;
			results = new ArrayList<ExtendedDocumentData>();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One execution fills both results and countAll, so count() followed by list() queries the
	 * database only once.
	 */
	public List<ExtendedDocumentData> list() {
		if (countAll == -1) {
			execute();
		}
		return results;
	}

	public int count() {
		if (countAll == -1) {
			execute();
		}
		return countAll;
	}

	/**
	 * Ids are read through toString, so a non-numeric element throws NumberFormatException before
	 * any query. Ids of 0 or less are replaced with null in the caller's list and left out.
	 */
	public static List<Long> findFileIdsOfNewestVersions(List<Object> oldFileIds) {
		List<Long> newFileIds = new ArrayList<Long>(oldFileIds.size());
		if (oldFileIds.size() == 0) {
			return newFileIds;
		}

		for (int i = 0; i < oldFileIds.size(); i++) {
			Object obj = oldFileIds.get(i);
			long oldId = new Long(obj.toString());
			// only documents with positive ids
			if (oldId <= 0) {
				oldFileIds.set(i, null);
			}
		}
		StringBuilder where = new StringBuilder();
		// An input of [5, 0, 9] gives "OR pm_files.id=5 OR pm_files.id=9 ", and the substring(3)
		// below removes the leading "OR ".
		for (Object obj : oldFileIds) {
			if (obj != null) {
				where.append(String.format("OR pm_files.id=%s ", obj));
			}
		}
		if (where.length() == 0) {
			return newFileIds;
		}
		// The outer join keeps files that have no version row; their newest_fileid reads as 0
		// through getLong, and the file's own id is used instead.
		String query = String.format("SELECT pm_files.id, pm_file_versions.newest_fileid FROM pm_files LEFT OUTER JOIN pm_file_versions ON pm_files.id=pm_file_versions.fileid WHERE %s", where.substring(3));
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = DBUtils.connectToDB();
			statement = connection.createStatement();
			log.debug(String.format("executing query:\t%s", query));
			resultSet = statement.executeQuery(query);
			// One id is added per result row, in the order the database returns them, which need
			// not match the input order.
			while (resultSet.next()) {
				long fileId = resultSet.getLong(1);
				long newestFileId = resultSet.getLong(2);
				newFileIds.add((newestFileId > 0) ? (Long) newestFileId : (Long) fileId);
			}
		} catch (SQLException e) {
			// SQL and other errors are only logged, so the caller gets the ids collected so far.
			log.error("Problem z polaczeniem z baza danych", e);
		} catch (Exception e) {
			log.error("Problem z wykonywaniem polaczenia z baza danych", e);
		} finally {
			// close ResultSet
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					log.error("Problem z zamknieciem resultSet", e);
				}
				resultSet = null;
			}
			// close Statement
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					log.error("Problem z zamknieciem statement", e);
				}
				statement = null;
			}
			// close Connection
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.error("Problem z zamknieciem polaczenia", e);
				}
				connection = null;
			}
		}
		return newFileIds;
	}

	// columns selected with SELECT statement
	private static final String pm_filesCols = "pm_files.id AS files_fileid, pm_files.file_date, pm_files.uploader, pm_files.description, pm_files.file_size, pm_files.org_name";
	/**
	 * The aliases files_fileid and file_versions_id keep the two tables' id columns apart in each
	 * result map. The other names must match the keys in LIST_QUERY_SCALARS.
	 */
	private static final String pm_file_versionsCols = "pm_file_versions.id AS file_versions_id, pm_file_versions.version, pm_file_versions.checkout_date, pm_file_versions.checkin_date, pm_file_versions.checkout_user, pm_file_versions.state, pm_file_versions.replace_date, pm_file_versions.newest_fileid, pm_file_versions.file_comment";
	/**
	 * This is both the shownVariables entry added by addBetweenVersions and the sort name compared
	 * by both addOrder overloads.
	 */
	private static final String PARAMS_FILE_VERSIONS_VERSION = "pm_file_versions.version";
	/**
	 * Set by the numeric addOrder and read by the by-name addOrder.
	 */
	private boolean sortByVersion = false;

	/**
	 * Funkcja wyszukuje dokumenty zwiazane z procesem
	 * 
	 * @param varDocValue
	 * @param processId
	 * @param activityId
	 * @param sUserName
	 * @param alDocClasses
	 */
	public static List<ActivityVariable> findDocumentsForProcess(
			String varDocValue, String processId, String activityId, String sUserName, List<DocClassTable> alDocClasses){
		
		// varDocValue is a comma-separated list of file ids. Empty parts are skipped, and
		// unparsable parts are logged and skipped, so "12, x,7" gives "pm_files.id=12 OR
		// pm_files.id=7 ".
		List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();
		//
		// zapytanie wyszukujace wszystkie dokumenty powiazane z procesem
		//
		// przygotowanie zapytania
		StringBuilder customRestrictionBuilder = new StringBuilder();
		for (String fileId : varDocValue.split(",")) {
			if(!fileId.equals("")) {
				long id;
				try {
					id = Long.parseLong(fileId.trim());
				} catch (NumberFormatException nfe) {
					log.error(nfe.getMessage(), nfe);
					continue;
				}
				customRestrictionBuilder.append(String.format("OR pm_files.id=%d ", id));
			}
		}
		// When no id is valid, "1=0" makes every class search match nothing.
		String customRestriction = (customRestrictionBuilder.length() > 3) ? customRestrictionBuilder.toString().substring(
				3) : "1=0";
		List<ExtendedDocumentData> searchResults = new ArrayList<ExtendedDocumentData>();
		log.debug("Wyszukiwanie dokumentow we wszystkich klasach...");
		for (DocClassTable docClassTable : alDocClasses) {
			String docclassId = docClassTable.getId().toString();

			// -651234 skips the rights condition. No newest-only filter is added, so older
			// versions named in the list can match.
			DocumentSearch search = new DocumentSearch(sUserName, -651234L);
			search = search.addDocClassRestriction(docclassId);
			search = search.addCustomRestriction(customRestriction);
			// count() runs the queries, and list() then reuses the cached rows.
			if (search.count() > 0) {
				searchResults.addAll(search.list());
			}
		}
		log.debug(String.format("Zneleziono %d dokumentów", searchResults.size()));
		// porzadanie i modifykowanie metadanych
		for (ExtendedDocumentData document : searchResults) {
			ActivityVariable activityVar = new ActivityVariable();
			activityVar.setSProcessId(processId);
			activityVar.setSActivityId(activityId);
			UserService us = ServiceFactory.getUserService();
			activityVar.setSPerformer(us.getUser(sUserName,
					new String[0]).getFullName());
			// iID is the row's file id, even when the data attached below is the newest version.
			activityVar.iID = document.getFileVersions().getFileid().intValue();
			if (document.isNewest()) {
				activityVar.setExtendedDocumentData(document);
			} else {
				// odczytywanie metadanyc oraz opisu
				FileVersionsManager manager = new FileVersionsManager();
				Long fileId = document.getLFileId();
				Long docClassId = document.getLDocClassId();

				ExtendedDocumentData newestDocument = manager.findNewestVersion(fileId, sUserName, docClassId.toString());
				if (StringUtils.isEmpty(newestDocument.getDescription())) {
					newestDocument.setDescription(document.getDescription());
				}

				activityVar.setExtendedDocumentData(newestDocument);
			}
			// modyfikowanie metadanyc
			activityVar.m_sVariableName = activityVar.getExtendedDocumentData().getOrg_name();
			activityVar.m_sDescription = activityVar.getExtendedDocumentData().getDescription();
			// An empty description falls back to the document class name.
			if (activityVar.m_sDescription == null || activityVar.m_sDescription.equals("")) {
				activityVar.m_sDescription = activityVar.getExtendedDocumentData().getLDocClassName();
			}

			activityVar.m_sDate = (activityVar.getExtendedDocumentData().getDate()).toLocaleString();

			// A missing owner stays null; otherwise the owner is shown by full name from
			// UserService.
			if (activityVar.getExtendedDocumentData().getOwner() == null)
				activityVar.m_sOwner = null;
			else
				activityVar.m_sOwner = us.getUser(activityVar.getExtendedDocumentData().getOwner(), new String[0])
						.getFullName();
			
			activityVar.m_sSize = Long.toString(activityVar.getExtendedDocumentData().getSize());
			// The process and activity ids are set on the data actually attached, which is the
			// newest version when one was loaded.
			activityVar.getExtendedDocumentData().setSProcessId(processId);
			activityVar.getExtendedDocumentData().setSActivityId(activityId);

			alFiles.add(activityVar);

		}

		return alFiles;
	}

	/**
	 * The static method returns a DocumentSearch object built from a
	 * searchVariableForm dynamic bean and other given parameters.
	 * 
	 * 
	 * @param searchVariableForm
	 * @param sUserName
	 * @param lAllRights
	 * @param iSortOrderType
	 * @param iSortColumnNr
	 * @param iPageSize
	 * @param iOffset
	 * @param bExport
	 * @param shownAdditionalNames
	 * 
	 * @return The DocumentSearch object
	 */
	public static DocumentSearch buildFromDynaForm(DynaActionForm searchVariableForm, String sUserName, long lAllRights,
			int iSortOrderType, int iSortColumnNr, int iPageSize, int iOffset, boolean bExport, List<String[]> shownAdditionalNames) {
		// The form's first line must name DocClassId; otherwise addIndexes returns null and the
		// next call fails with NullPointerException.
		DocumentSearch documentSearch = new DocumentSearch(sUserName, lAllRights);

		VariableListForm[] variableListForm = (VariableListForm[]) searchVariableForm.get("lines");
		// a "custom" line holds SQL text made by the program (buildFromIndexesMap); a search form's line names
		// an index type, so a "custom" one from the form adds no condition
		for (int i = 1; variableListForm != null && i < variableListForm.length; i++) {
			if (variableListForm[i] != null && "custom".equalsIgnoreCase(variableListForm[i].getVarType())) {
				variableListForm[i].setVarValue(null);
			}
		}
		documentSearch = documentSearch.addIndexes(variableListForm);

		I18N oMessage = new I18N(LocaleContextHolder.getLocale());

		// Document date
		String sDateStart = (String) searchVariableForm.get("dateStart");
		String sDateFinish = (String) searchVariableForm.get("dateFinish");
		boolean showDate = ("on".compareToIgnoreCase((String) searchVariableForm.get("showDate")) == 0);
		// Column headers are added to shownAdditionalNames in the same order the add* calls append
		// extra columns: date, owner, version, state, checkout date, checkout user, comment and
		// file name. This keeps headers aligned with each document's IndexData order.
		if (showDate) {
			String[] colData = { "date", oMessage.getString("Data") };
			shownAdditionalNames.add(colData);
		}
		documentSearch = documentSearch.addDates(sDateStart, sDateFinish, showDate);

		// Owner (uploader)
		String author = (String) searchVariableForm.get("author");
		boolean showAuthor = ("on".compareToIgnoreCase((String) searchVariableForm.get("showAuthor")) == 0);
		if (showAuthor) {
			String[] colData = { "owner", oMessage.getString("Wlasciciel") };
			shownAdditionalNames.add(colData);
		}
		documentSearch = documentSearch.addAuthorRestriction(author, showAuthor);

		// Version
		String versionFrom = (String) searchVariableForm.get("versionFrom");
		String versionTo = (String) searchVariableForm.get("versionTo");
		// When either version bound is given, the newest-only filter below is not applied, so
		// older versions can match.
		boolean versionRestricion = true;
		if (StringUtils.isEmpty(versionFrom) && StringUtils.isEmpty(versionTo)) {
			versionRestricion = false;
		}
		boolean showVersion = ("on".compareToIgnoreCase((String) searchVariableForm.get("showVersion")) == 0);
		if (showVersion) {
			String[] colData = { "fileVersions.version", oMessage.getString("Wersja") };
			shownAdditionalNames.add(colData);
		}
		documentSearch = documentSearch.addBetweenVersions(versionFrom, versionTo, showVersion);

		// Document state
		String state = (String) searchVariableForm.get("documentState");
		boolean showDocumentState = ("on".compareToIgnoreCase((String) searchVariableForm.get("showDocumentState")) == 0);
		if (showDocumentState) {
			String[] colData = { "state", oMessage.getString("Stan") };
			shownAdditionalNames.add(colData);
		}
		// The return value can be ignored here because these methods return this once addIndexes
		// has succeeded.
		documentSearch.addDocumentStateRestriction(state, showDocumentState);

		// Checkout date
		String checkoutDateFrom = (String) searchVariableForm.get("checkoutDateFrom");
		String checkoutDateTo = (String) searchVariableForm.get("checkoutDateTo");
		boolean showCheckoutDate = ("on".compareToIgnoreCase((String) searchVariableForm.get("showCheckoutDate")) == 0);
		if (showCheckoutDate) {
			String[] colData = { "fileVersions.checkout_date", oMessage.getString("Data_pobrania_do_zmiany") };
			shownAdditionalNames.add(colData);
		}
		documentSearch.addCheckOutDates(checkoutDateFrom, checkoutDateTo, showCheckoutDate);

		// Checkout user
		String checkOutUser = (String) searchVariableForm.get("checkOutUser");
		boolean showCheckOutUser = ("on".compareToIgnoreCase((String) searchVariableForm.get("showCheckOutUser")) == 0);
		if (showCheckOutUser) {
			String[] colData = { "fileVersions.checkout_user", oMessage.getString("Uzytkownik_ktory_pobieral_do_zmiany") };
			shownAdditionalNames.add(colData);
		}
		documentSearch.addCheckOutUserRestriction(checkOutUser, showCheckOutUser);

		// Comment
		String comment = (String) searchVariableForm.get("comment");
		boolean showComment = ("on".compareToIgnoreCase((String) searchVariableForm.get("showComment")) == 0);
		if (showComment) {
			String[] colData = { "fileVersions.comment", oMessage.getString("Komentarz") };
			shownAdditionalNames.add(colData);
		}
		documentSearch.addCommentRestriction(comment, showComment);

		// File name
		String orgFileName = (String) searchVariableForm.get("orgFileName");
		boolean showOrgFileName = ("on".compareToIgnoreCase((String) searchVariableForm.get("showOrgFileName")) == 0);
		if (showOrgFileName) {
			String[] colData = { "org_name", oMessage.getString("Nazwa_pliku") };
			shownAdditionalNames.add(colData);
		}
		documentSearch.addOrgFileNameRestriction(orgFileName, showOrgFileName);

		String showAllVersions = (String) searchVariableForm.get("showAllVersions");
		// Without "show all versions" and without a version range, only newest versions are
		// listed.
		if ((showAllVersions == null || showAllVersions.compareToIgnoreCase("on") != 0) && !versionRestricion) {
			documentSearch = documentSearch.addOnlyNewestRestriction();
		}

		documentSearch = documentSearch.addOrder(iSortOrderType, iSortColumnNr);
		// Exports skip paging, so every matching row is returned.
		if (!bExport) {
			documentSearch = documentSearch.addLimitOffset(iPageSize, iOffset);
		}
		return documentSearch;
	}
	
	/**
	 * Map keys are index ids and serve as both the line id and the name; each value becomes an SQL
	 * literal through NativeDatabase.getQueryString. A non-numeric key makes new Long throw
	 * NumberFormatException.
	 */
	public static DocumentSearch buildFromIndexesMap(String user,
			long rights, String docClassId, Map<String, Object> indexes){
		DocumentSearch documentSearch = new DocumentSearch(user, rights);
		
		List<VariableListForm> variables = new ArrayList<VariableListForm>(indexes.size() + 1);
		VariableListForm firstVar = new VariableListForm();
		// This class line passes addIndexes' case-insensitive DocClassId check.
		firstVar.setVarName("docClassId");
		firstVar.setVarValue(docClassId);
		variables.add(firstVar);
		
		for(String name : indexes.keySet()){
			VariableListForm var = new VariableListForm();
			var.setVarID(name);
			var.setVarName(name);
			String value = NativeDatabase.getQueryString(indexes.get(name));
			DocumentClassIndexFinder dcis = FinderFactory.getDocumentClassIndexFinder();
			IndexType indexType = dcis.get(new Long(name))
					.getType();
			// For double, long and date indexes, an empty literal '' is replaced with null, which
			// gives a condition such as idx00012=null.
			if (indexType != null && (indexType == IndexType.DOUBLE
					|| indexType == IndexType.LONG 
					|| indexType == IndexType.DATE)
					&& value.equals("''")) {
				value = "null";
			}
			var.setVarValue(value);
			// "custom" lines are placed into the WHERE clause verbatim, with the "=" operator, and
			// every index is marked as shown.
			var.setVarType("custom");
			var.setVarShow("on");
			var.setVarOperator("=");
			
			variables.add(var);
		}
		VariableListForm[] varsArray = new VariableListForm[variables.size()];
		documentSearch = documentSearch.addIndexes(variables.toArray(varsArray));
		documentSearch = documentSearch.addOnlyNewestRestriction();
		
		return documentSearch;
	}

	/**
	 * Null or empty means "=". Otherwise the trimmed text must match an entry exactly, so " >= "
	 * gives ">=" and "LIKE" gives null, which callers treat as "skip this condition".
	 */
	private static String getComparisonOperator(String operator) {
		if (operator == null || operator.equals("")) {
			return "=";
		}
		String trimmed = operator.trim();
		for (String allowed : COMPARISON_OPERATORS) {
			if (allowed.equals(trimmed)) {
				return trimmed;
			}
		}
		return null;
	}

	/**
	 * A colon in the text selects the "yyyy-MM-dd HH:mm" pattern; otherwise only the date is
	 * parsed. The parsed Date is turned into a timestamp literal by the NativeDatabase
	 * implementation in use.
	 */
	private static String getDateQueryPart(String date) throws ParseException {
		DateFormat dateFormat;
		if (date.contains(":")) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
		} else {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		return NativeDatabase.getImplementation().getTimestampQueryPart(dateFormat.parse(date));
	}

	/**
	 * Empty until addIndexes has accepted a class line.
	 */
	public String getIndexesTableName() {
		return indexesTableName;
	}
}

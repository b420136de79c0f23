package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.search.CountedResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Plain JDBC access of the older code to the program's database: connections from the program's
 * data source, the date formats it writes, database sequences, and the archive's document classes
 * (pm_docclasses).
 */
public class DBManagement {

    private static final Logger log = Logger.getLogger(DBManagement.class);

    /** Date and time as the older code writes and reads it. */
    public static final String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String CONST_ONLYDATEFORMAT = "yyyy-MM-dd";

    public static final String CONST_SHORTTIMEFORMAT = "HH:mm";

    private static final String DOC_CLASS_COLUMNS = "id, name, description, directoryid, index_path, expiration_type, "
            + "expiration, indexing, encoding, compressing, cipher_algorithm, key_length";

    /** The request this access serves (its user and language), or null outside a request. */
    private final HttpServletRequest request;

    public DBManagement() {
        this(null);
    }

    public DBManagement(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A connection of the program's data source; the caller closes it with {@link #CloseConnection}. */
    public static Connection ConnectToDB() {
        try {
            return DataSourceFactory.getDataSource().getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("No connection to the database", e);
        }
    }

    /** Closes the connection; false when it was null, already closed, or closing failed. */
    public static boolean CloseConnection(Connection connection) {
        if (connection == null) {
            return false;
        }
        try {
            if (connection.isClosed()) {
                return false;
            }
            connection.close();
            return true;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /** The last value handed out by the sequence. */
    public static long getCurrentSequenceValue(String sequenceName) {
        return queryLong(NativeDatabase.getImplementation().getCurrentSequenceValueQuery(sequenceName));
    }

    /** The next value of the sequence. */
    public static long getNextSequenceValue(String sequenceName) {
        return queryLong(NativeDatabase.getImplementation().getNextSequenceValueQuery(sequenceName));
    }

    /** Sets the sequence back to its start. */
    public static void resetSequenceValue(String sequenceName) {
        queryLong(NativeDatabase.getImplementation().getResetSequenceValueQuery(sequenceName));
    }

    private static long queryLong(String query) {
        Connection con = null;
        try {
            con = ConnectToDB();
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
                if (!rs.next()) {
                    throw new IllegalStateException("No result of " + query);
                }
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + query, e);
        } finally {
            CloseConnection(con);
        }
    }

    /** Every document class, by name. */
    public ArrayList<DocClassTable> GetAllDocClasses() {
        return readDocClasses("select " + DOC_CLASS_COLUMNS + " from pm_docclasses order by name", null);
    }

    /** The document class of that id, or null. */
    public static DocClassTable getDocClass(String docClassId) {
        ArrayList<DocClassTable> list = readDocClasses("select " + DOC_CLASS_COLUMNS + " from pm_docclasses where id = ?",
                Long.valueOf(docClassId.trim()));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The document class of that name, or null. */
    public DocClassTable getDocClassByName(String name) {
        ArrayList<DocClassTable> list = readDocClasses("select " + DOC_CLASS_COLUMNS + " from pm_docclasses where name = ?", name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every login domain (pm_domains), by name. */
    public ArrayList<DomainTable> GetAllDomains() {
        ArrayList<DomainTable> result = new ArrayList<DomainTable>();
        Connection con = null;
        try {
            con = ConnectToDB();
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("select id, domainname from pm_domains order by domainname")) {
                while (rs.next()) {
                    DomainTable domain = new DomainTable(rs.getString("domainname"));
                    domain.setId(rs.getLong("id"));
                    result.add(domain);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the login domains", e);
        } finally {
            CloseConnection(con);
        }
        return result;
    }

    /** A setting of a process definition (or of one of its activities), kept by the process data service; "" when unset. */
    public static String GetProcessData(String processDefId, String activityDefId, String key) {
        return SpringContext.getBean(ProcessDataService.class).getProcessData(processDefId, activityDefId, key);
    }

    /** Stores a setting of a process definition (or of one of its activities). */
    public static void saveProcessData(String processDefId, String activityDefId, String key, String value) {
        SpringContext.getBean(ProcessDataService.class).saveProcessData(processDefId, activityDefId, key, value);
    }

    private static final String INDEX_COLUMNS = "id, docclassid, name, description, type, orderid, index_values";

    /** The index of a document class with that id, or null. */
    public static IndexTable getIndex(String indexId) {
        ArrayList<IndexTable> list = readIndexes("select " + INDEX_COLUMNS + " from pm_docclass_indexes where id = ?",
                Long.valueOf(indexId.trim()), null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The indexes of a document class, in their order. */
    public static ArrayList<IndexTable> GetAllIndecies(String docClassId) {
        return readIndexes("select " + INDEX_COLUMNS + " from pm_docclass_indexes where docclassid = ? order by orderid, id",
                Long.valueOf(docClassId.trim()), null);
    }

    /** The index of that name in the document class, or null. */
    public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
        ArrayList<IndexTable> list = readIndexes("select " + INDEX_COLUMNS
                + " from pm_docclass_indexes where docclassid = ? and name = ?", Long.valueOf(docClassId.trim()), indexName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static ArrayList<IndexTable> readIndexes(String query, Long first, String second) {
        ArrayList<IndexTable> result = new ArrayList<IndexTable>();
        Connection con = null;
        try {
            con = ConnectToDB();
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setLong(1, first);
                if (second != null) {
                    ps.setString(2, second);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        IndexTable index = new IndexTable(rs.getLong("docclassid"), rs.getString("name"),
                                rs.getString("description"), rs.getString("type"), rs.getString("index_values"));
                        index.setId(rs.getLong("id"));
                        index.setIndexOrderId((Long) rs.getObject("orderid"));
                        result.add(index);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the document class indexes", e);
        } finally {
            CloseConnection(con);
        }
        return result;
    }

    /** The archive link of that id (pm_links), or null. */
    public LinkTable getLink(String linkId) {
        Connection con = null;
        try {
            con = ConnectToDB();
            try (PreparedStatement ps = con.prepareStatement("select id, name, description from pm_links where id = ?")) {
                ps.setLong(1, Long.parseLong(linkId.trim()));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    LinkTable link = new LinkTable(rs.getString("name"), rs.getString("description"));
                    link.setId(rs.getLong("id"));
                    return link;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the link " + linkId, e);
        } finally {
            CloseConnection(con);
        }
    }

    private static ArrayList<DocClassTable> readDocClasses(String query, Object parameter) {
        ArrayList<DocClassTable> result = new ArrayList<DocClassTable>();
        Connection con = null;
        try {
            con = ConnectToDB();
            try (PreparedStatement ps = con.prepareStatement(query)) {
                if (parameter != null) {
                    ps.setObject(1, parameter);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DocClassTable dc = new DocClassTable(rs.getString("name"), rs.getString("description"),
                                rs.getString("expiration"), rs.getString("expiration_type"),
                                (Long) rs.getObject("directoryid"),
                                String.valueOf(rs.getBoolean("encoding")), String.valueOf(rs.getBoolean("compressing")));
                        dc.setId(rs.getLong("id"));
                        dc.setDocClassIndexPath(rs.getString("index_path"));
                        dc.setDocClassIndex(String.valueOf(rs.getBoolean("indexing")));
                        dc.setCipherAlgorithm(rs.getString("cipher_algorithm"));
                        dc.setKeyLength((Long) rs.getObject("key_length"));
                        result.add(dc);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the document classes", e);
        } finally {
            CloseConnection(con);
        }
        return result;
    }

    // ---- tables of the Hibernate entities, read and written in a transaction of the program's
    // transaction manager (joining the caller's when there is one)

    private static <T> T inTransaction(final SessionWork<T> work) {
        TransactionTemplate tt = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
        return tt.execute(new TransactionCallback<T>() {
            @Override
            public T doInTransaction(org.springframework.transaction.TransactionStatus status) {
                return work.run(HibernateUtil.getSession());
            }
        });
    }

    private interface SessionWork<T> {
        T run(Session session);
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> list(Criteria criteria) {
        return new ArrayList<T>((List<T>) criteria.list());
    }

    /** The search view of that id, or null. */
    public UserSearchViewTable getUserSearchView(final String viewId) {
        return inTransaction(session -> (UserSearchViewTable) session.get(UserSearchViewTable.class, Long.valueOf(viewId.trim())));
    }

    /** The user's own search views of one access level ("public", "private"), or all of them with "all". */
    public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(final String userName, final String accessLevel) {
        return inTransaction(session -> {
            Criteria c = session.createCriteria(UserSearchViewTable.class).add(Restrictions.eq("userName", userName));
            if (!"all".equalsIgnoreCase(accessLevel)) {
                c.add(Restrictions.eq("accessLevelName", accessLevel));
            }
            return DBManagement.<UserSearchViewTable>list(c.addOrder(Order.asc("viewName")));
        });
    }

    /** The search views a user sees: the own ones, the public ones and those shared with the user. */
    public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUser(final String userName) {
        return inTransaction(session -> {
            List<Long> shared = new ArrayList<Long>();
            for (Object p : session.createCriteria(UserSearchViewProtectionTable.class)
                    .add(Restrictions.eq("shareUserId", userName)).list()) {
                shared.add(((UserSearchViewProtectionTable) p).getViewId());
            }
            Criteria c = session.createCriteria(UserSearchViewTable.class);
            if (shared.isEmpty()) {
                c.add(Restrictions.or(Restrictions.eq("userName", userName), Restrictions.eq("accessLevelName", "public")));
            } else {
                c.add(Restrictions.or(Restrictions.eq("userName", userName), Restrictions.eq("accessLevelName", "public"),
                        Restrictions.in("id", shared)));
            }
            return DBManagement.<UserSearchViewTable>list(c.addOrder(Order.asc("viewName")));
        });
    }

    /** True when the user may use the search view: an own, a public or a shared one. */
    public boolean CheckUserSearchViews(final String userName, final String viewId) {
        Long id = Long.valueOf(viewId.trim());
        for (UserSearchViewTable view : GetAllUserSearchViewsForUser(userName)) {
            if (id.equals(view.getId())) {
                return true;
            }
        }
        return false;
    }

    /** Stores a new search view; its id. */
    public long addUserSearchView(final UserSearchViewTable view) {
        return inTransaction(session -> (Long) session.save(view));
    }

    /** Stores the changes of a search view; its id. */
    public long changeUserSearchView(final UserSearchViewTable view) {
        return inTransaction(session -> {
            session.merge(view);
            return view.getId();
        });
    }

    /** Removes the search view with its variables and its sharing. */
    public void deleteUserSearchView(final String viewId) {
        inTransaction(session -> {
            Long id = Long.valueOf(viewId.trim());
            for (Object v : session.createCriteria(AdvanceSearchVariableTable.class).add(Restrictions.eq("viewid", viewId.trim())).list()) {
                session.delete(v);
            }
            for (Object p : session.createCriteria(UserSearchViewProtectionTable.class).add(Restrictions.eq("viewId", id.longValue())).list()) {
                session.delete(p);
            }
            Object view = session.get(UserSearchViewTable.class, id);
            if (view != null) {
                session.delete(view);
            }
            return null;
        });
    }

    /** The variables of a search view, in the order they were added. */
    public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(final String viewId) {
        return inTransaction(session -> DBManagement.<AdvanceSearchVariableTable>list(session.createCriteria(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", viewId)).addOrder(Order.asc("id"))));
    }

    /** The variable of that name in the search view, or null. */
    public AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(final String name, final String viewId) {
        return inTransaction(session -> (AdvanceSearchVariableTable) session.createCriteria(AdvanceSearchVariableTable.class)
                .add(Restrictions.eq("viewid", viewId)).add(Restrictions.eq("name", name)).setMaxResults(1).uniqueResult());
    }

    /** Stores a new variable of a search view; its id. */
    public long addAdvanceSearchVariable(final AdvanceSearchVariableTable variable) {
        return inTransaction(session -> (Long) session.save(variable));
    }

    /** Stores the changes of a search view's variable; its id. */
    public long changeAdvanceSearchVariable(final AdvanceSearchVariableTable variable) {
        return inTransaction(session -> {
            session.merge(variable);
            return variable.getId();
        });
    }

    /** The users and groups a search view is shared with. */
    public ArrayList<UserSearchViewProtectionTable> getUserSearchViewProtection(final String viewId) {
        return inTransaction(session -> DBManagement.<UserSearchViewProtectionTable>list(session.createCriteria(UserSearchViewProtectionTable.class)
                .add(Restrictions.eq("viewId", Long.parseLong(viewId.trim())))));
    }

    /** The document templates of a process definition. */
    public ArrayList<DocumentTemplateTable> GetAllDocumentTemplates(final String processDefId) {
        return inTransaction(session -> DBManagement.<DocumentTemplateTable>list(session.createCriteria(DocumentTemplateTable.class)
                .add(Restrictions.eq("processId", processDefId)).addOrder(Order.asc("templateName"))));
    }

    /** The document template of this name (the oldest, if several share it), or null. */
    public DocumentTemplateTable getDocumentTemplateByName(final String templateName) {
        return inTransaction(session -> (DocumentTemplateTable) session.createCriteria(DocumentTemplateTable.class)
                .add(Restrictions.eq("templateName", templateName)).addOrder(Order.asc("id")).setMaxResults(1).uniqueResult());
    }

    /** Records when the activity was accepted (see {@link com.talrarex.util.CoreTools#SaveAcceptedTime}). */
    public static boolean SaveAcceptedTime(String activityId, boolean updateExist) {
        return com.talrarex.util.CoreTools.SaveAcceptedTime(activityId, updateExist);
    }

    /** One setting of the user (language, template, pageSize, defaultView, ...), or null when unset. */
    public String GetUserData(String userName, String fieldName) {
        return SpringContext.getBean(com.valdador.pwfl.administration.user.UserSettingsService.class).getSetting(userName, fieldName);
    }

    /** Writes the process variables to the search tables, in the caller's Shark transaction (see CoreTools). */
    public static boolean SaveVariableValuesToDB(org.enhydra.shark.api.SharkTransaction st, org.enhydra.shark.xpdl.elements.Package pack,
            org.enhydra.shark.api.client.wfmodel.WfProcess wfProcess, java.util.Map processContextMap) throws Exception {
        return com.talrarex.util.CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, processContextMap);
    }

    /** As above, in a Shark transaction of its own: committed, or rolled back and rethrown. */
    public static boolean SaveVariableValuesToDB(org.enhydra.shark.xpdl.elements.Package pack,
            org.enhydra.shark.api.client.wfmodel.WfProcess wfProcess, java.util.Map processContextMap) throws Exception {
        org.enhydra.shark.api.SharkTransaction st = org.enhydra.shark.Shark.getInstance().createTransaction();
        try {
            boolean saved = SaveVariableValuesToDB(st, pack, wfProcess, processContextMap);
            st.commit();
            return saved;
        } catch (Throwable t) {
            org.enhydra.shark.Shark.getInstance().emptyCaches(st);
            st.rollback();
            if (t instanceof org.enhydra.shark.api.RootException) {
                throw (org.enhydra.shark.api.RootException) t;
            }
            throw new org.enhydra.shark.api.RootException(t);
        } finally {
            com.talrarex.util.SharkFunctions.ClearSharkTransaction(st);
        }
    }

    /** The index table of the process type (see CoreTools). */
    public static String GetProcessTypesTable(String processId) {
        return com.talrarex.util.CoreTools.GetProcessTypesTable(processId);
    }

    /** The actions of a document class (see CoreTools). */
    public static ArrayList<ActionTable> GetAllActions(String docClassId) {
        return com.talrarex.util.CoreTools.GetAllActions(docClassId);
    }

    /** The document with its indexes, by document class and file id (see CoreTools). */
    public static com.talrarex.util.DocumentData GetDocumentByFileId(String docClassId, String fileId) {
        return com.talrarex.util.CoreTools.GetDocumentByFileId(docClassId, fileId);
    }

    /** Delegations by user, delegated user and process definition; an empty value matches any. */
    public ArrayList<UserDelegationsTable> GetUsersDelegations(final String userName, final String delegatedUser, final String processDefId) {
        return inTransaction(session -> {
            Criteria c = session.createCriteria(UserDelegationsTable.class);
            if (StringUtils.isNotEmpty(userName)) c.add(Restrictions.eq("sUser", userName));
            if (StringUtils.isNotEmpty(delegatedUser)) c.add(Restrictions.eq("sDelegatedUser", delegatedUser));
            if (StringUtils.isNotEmpty(processDefId)) c.add(Restrictions.eq("sProcesId", processDefId));
            return DBManagement.<UserDelegationsTable>list(c.addOrder(Order.asc("id")));
        });
    }

    /**
     * The delegations of a user in a process definition (or in every process, "*") that are in
     * force now: entered by hand (no parent), active, started and not finished (a start or finish
     * date of 0 is no limit).
     */
    @SuppressWarnings("unchecked")
    public List<UserDelegationsTable> GetUsersDelegationForProcess(final String processDefId, final String userName) {
        return inTransaction(session -> new ArrayList<UserDelegationsTable>((List<UserDelegationsTable>) session.createQuery(
                "from UserDelegationsTable as z where z.ParentId = 0 and z.SUser = :userName and upper(z.SActive) = 'TRUE'"
                        + " and (z.LStartDate <= :now or z.LStartDate = 0) and (z.LFinishDate >= :now or z.LFinishDate = 0)"
                        + " and (z.SProcesId = :processDefId or z.SProcesId = '*') order by z.id")
                .setParameter("userName", userName).setParameter("processDefId", processDefId)
                .setLong("now", System.currentTimeMillis()).list()));
    }

    // ---- conditional protection of document classes (kept by the document protection service)

    private static ArrayList<DocClassConditionProtectionTable> asTables(List<DocumentProtection> protections) {
        ArrayList<DocClassConditionProtectionTable> result = new ArrayList<DocClassConditionProtectionTable>();
        for (DocumentProtection dp : protections) {
            result.add(new DocClassConditionProtectionTable(dp));
        }
        return result;
    }

    /** The conditions of a document class for one user, or for one group with isGroup "true". */
    public List<DocumentProtection> GetDocClassConditionProtectionForUser(final String userId,
            final String isGroup, final String docClassId) {
        return SpringContext.getBean(DocumentProtectionService.class)
                .getDocumentProtectionForUser(userId, Boolean.parseBoolean(isGroup), Long.valueOf(docClassId.trim()));
    }

    /** Every condition and protector of a document class. */
    public ArrayList<DocClassConditionProtectionTable> GetAllDocClassConditionProtection(final String docClassId) {
        return asTables(SpringContext.getBean(DocumentProtectionService.class).getDocumentProtection(Long.valueOf(docClassId.trim())));
    }

    /** Removes every condition of the user (or group) in every document class. */
    public void deleteDocClassConditionProtection(final String userId, final boolean isGroup) {
        SpringContext.getBean(DocumentProtectionService.class).deleteByResource(userId, isGroup);
    }

    // ---- reports

    /** The report of that id, or null. */
    public ReportsTable getReport(final String reportId) {
        return inTransaction(session -> (ReportsTable) session.get(ReportsTable.class, Long.valueOf(reportId.trim())));
    }

    /** The user's own reports of one access level ("public", "private"), or all of them with "all", by name. */
    public ArrayList<ReportsTable> GetAllReportsForUserWithType(final String userName, final String accessLevel) {
        return inTransaction(session -> {
            Criteria c = session.createCriteria(ReportsTable.class).add(Restrictions.eq("userName", userName));
            if (!"all".equalsIgnoreCase(accessLevel)) {
                c.add(Restrictions.eq("accessLevelName", accessLevel));
            }
            return DBManagement.<ReportsTable>list(c.addOrder(Order.asc("reportName")));
        });
    }

    /** The reports a user may use: the own ones and the public ones, by name. */
    public ArrayList<ReportsTable> GetAllReportsForUser(final String userName) {
        return inTransaction(session -> DBManagement.<ReportsTable>list(session.createCriteria(ReportsTable.class)
                .add(Restrictions.or(Restrictions.eq("userName", userName), Restrictions.eq("accessLevelName", "public")))
                .addOrder(Order.asc("reportName"))));
    }

    /** Stores a new report; its id. */
    public long addReport(final ReportsTable report) {
        return inTransaction(session -> (Long) session.save(report));
    }

    /** Stores a variable of a report; its id. */
    public long addReportVariable(final ReportVariableTable variable) {
        return inTransaction(session -> (Long) session.save(variable));
    }

    /**
     * The columns of a reading query with the database's type name of each, in the query's order;
     * the query is run read-only and returns no row.
     */
    public HashMap<String, String> variableNamesAndTypes(final String query) {
        HashMap<String, String> result = new LinkedHashMap<String, String>();
        Connection con = null;
        try {
            con = ConnectToDB();
            boolean readOnly = con.isReadOnly();
            con.setReadOnly(true);
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("select * from (" + query + ") as report_view where 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    result.put(md.getColumnLabel(i), md.getColumnTypeName(i));
                }
            } finally {
                con.setReadOnly(readOnly);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The query cannot be read: " + e.getMessage(), e);
        } finally {
            CloseConnection(con);
        }
        return result;
    }

    /**
     * Stores a new delegation; its id, or -1 when an active delegation of the same user, process and
     * participant overlaps its dates (a start or finish of 0 leaves that end open) or it could not be stored.
     */
    public long addUsersDelegation(final UserDelegationsTable delegation) {
        try {
            return inTransaction(session -> {
                long finish = delegation.getLFinishDate() == 0 ? Long.MAX_VALUE : delegation.getLFinishDate();
                Long overlapping = (Long) session.createQuery("select count(*) from UserDelegationsTable as z"
                        + " where z.SUser = :userName and z.SProcesId = :processDefId and z.SParticipantId = :participant"
                        + " and upper(z.SActive) = 'TRUE' and (z.LFinishDate = 0 or z.LFinishDate >= :start)"
                        + " and z.LStartDate <= :finish")
                        .setParameter("userName", delegation.getSUser()).setParameter("processDefId", delegation.getSProcesId())
                        .setParameter("participant", delegation.getSParticipantId())
                        .setLong("start", delegation.getLStartDate()).setLong("finish", finish).uniqueResult();
                return overlapping > 0 ? -1L : (Long) session.save(delegation);
            });
        } catch (RuntimeException e) {
            log.error("Could not store the delegation: " + e.getMessage(), e);
            return -1;
        }
    }

    /** Removes the delegation of that id. */
    public void deleteDelegation(final String delegationId) {
        inTransaction(session -> {
            Object d = session.get(UserDelegationsTable.class, Long.valueOf(delegationId.trim()));
            if (d != null) {
                session.delete(d);
            }
            return null;
        });
    }

    /** The login domain of that id (the domainId of the login form), or null. */
    public DomainTable getDomain(final String domainId) {
        return inTransaction(session -> (DomainTable) session.get(DomainTable.class, Long.valueOf(domainId.trim())));
    }

    /** The login domain of that name, or null. */
    public DomainTable getDomainByName(final String domainName) {
        return inTransaction(session -> (DomainTable) session.createCriteria(DomainTable.class)
                .add(Restrictions.eq("domainName", domainName)).setMaxResults(1).uniqueResult());
    }

    // ---- advanced search of processes and their activities: the engine's tables of
    // sql/10-shark.sql, conditions of the search form's fields and of process variables (processdata)

    /** Fields of the search form that concern the activities: any of them shown or filled searches activities. */
    private static final java.util.Set<String> TASK_FIELDS = new java.util.HashSet<String>(java.util.Arrays.asList("taskName",
            "taskStateSelect", "taskUser", "taskStart", "taskFinish", "taskDeadline", "onlyActiveTask", "onlyLoggedUserTask",
            "taskDeadlineName"));

    /** The query of a search: its FROM and WHERE part with their values, and the columns shown. */
    private static final class ProcessSearchQuery {
        final StringBuilder from = new StringBuilder();
        final StringBuilder where = new StringBuilder(" where 1 = 1");
        final List<Object> whereParams = new ArrayList<Object>();
        final List<String> columns = new ArrayList<String>();
        final List<Object> columnParams = new ArrayList<Object>();
        final List<AdvanceVariableForm> shown = new ArrayList<AdvanceVariableForm>();
        boolean activities;

        String countSql() {
            return "select count(*)" + from + where;
        }
    }

    private static boolean isOn(String flag) {
        return flag != null && ("on".equalsIgnoreCase(flag) || "true".equalsIgnoreCase(flag));
    }

    private static boolean hasCondition(AdvanceVariableForm v) {
        return StringUtils.isNotEmpty(v.getValue()) || StringUtils.isNotEmpty(v.getValue2());
    }

    /** Milliseconds of a date "yyyy-MM-dd[ HH:mm[:ss]]"; a date alone at the end of its day when endOfDay. */
    private static Long millis(String date, boolean endOfDay) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        String d = date.trim();
        String[] formats = { CONST_DATEFORMAT, "yyyy-MM-dd HH:mm", CONST_ONLYDATEFORMAT };
        for (String format : formats) {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format);
            sdf.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            java.util.Date parsed = sdf.parse(d, pos);
            if (parsed != null && pos.getIndex() == d.length()) {
                long t = parsed.getTime();
                return endOfDay && format.equals(CONST_ONLYDATEFORMAT) ? t + 24L * 3600 * 1000 - 1 : t;
            }
        }
        throw new IllegalArgumentException("Niepoprawny format daty: " + date);
    }

    /** A condition "from … to" on a value (either end may be empty). */
    private static void range(ProcessSearchQuery q, String expr, Object from, Object to) {
        if (from != null) {
            q.where.append(" and ").append(expr).append(" >= ?");
            q.whereParams.add(from);
        }
        if (to != null) {
            q.where.append(" and ").append(expr).append(" <= ?");
            q.whereParams.add(to);
        }
    }

    private static Long number(String value) {
        return StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
    }

    /**
     * A text condition: the value with * as wildcard ("open*"); without a wildcard, contained
     * (contains) or equal; a range when value2 is given; case-insensitive when the field says upperCase.
     */
    private static void text(ProcessSearchQuery q, String expr, AdvanceVariableForm v, boolean contains) {
        boolean ignoreCase = isOn(v.getUpperCase());
        String e = ignoreCase ? "upper(" + expr + ")" : expr;
        String value = v.getValue() == null ? "" : v.getValue();
        if (StringUtils.isNotEmpty(v.getValue2())) {
            range(q, e, value.isEmpty() ? null : (ignoreCase ? value.toUpperCase() : value),
                    ignoreCase ? v.getValue2().toUpperCase() : v.getValue2());
            return;
        }
        if (ignoreCase) {
            value = value.toUpperCase();
        }
        if (value.indexOf('*') >= 0 || contains) {
            String pattern = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
            q.where.append(" and ").append(e).append(" like ?");
            q.whereParams.add(value.indexOf('*') >= 0 ? pattern : "%" + pattern + "%");
        } else {
            q.where.append(" and ").append(e).append(" = ?");
            q.whereParams.add(value);
        }
    }

    /** Builds the query of the search for the user: the fields' conditions, the columns shown, what the user may see. */
    private static ProcessSearchQuery processSearchQuery(AdvanceVariableForm[] variables, String userName) {
        ProcessSearchQuery q = new ProcessSearchQuery();
        for (AdvanceVariableForm v : variables) {
            if (v == null || v.getName() == null || !TASK_FIELDS.contains(v.getName())) {
                continue;
            }
            boolean flag = "onlyActiveTask".equals(v.getName()) || "onlyLoggedUserTask".equals(v.getName());
            if (flag ? isOn(v.getValue()) : isOn(v.getActive()) || hasCondition(v)) {
                q.activities = true;
            }
        }
        q.from.append(" from processes p join processdefinitions pd on pd.oid = p.processdefinition join processstates ps on ps.oid = p.state");
        if (q.activities) {
            q.from.append(" join activities a on a.process = p.oid join activitystates ast on ast.oid = a.state");
        }
        long now = System.currentTimeMillis();
        for (AdvanceVariableForm v : variables) {
            if (v == null || StringUtils.isEmpty(v.getName())) {
                continue;
            }
            String name = v.getName();
            boolean cond = hasCondition(v);
            String column;
            switch (name) {
            case "processType":
            case "procDefId":
                column = "processType".equals(name) ? "pd.processdefinitionname" : "pd.processdefinitionid";
                if (cond) {
                    q.where.append(" and pd.processdefinitionid = ?");
                    q.whereParams.add(v.getValue().trim());
                }
                break;
            case "procName":
                column = "p.name";
                if (cond) text(q, column, v, true);
                break;
            case "procDescr":
                column = "p.description";
                if (cond) text(q, column, v, true);
                break;
            case "procInitiator":
                column = "p.resourcerequesterid";
                if (cond) text(q, column, v, false);
                break;
            case "procStateSelect":
                column = "ps.keyvalue";
                if (cond) text(q, column, v, false);
                break;
            case "realizationPercent":
                column = "(select (100 * count(*) filter (where ra.state >= 1000006)) / nullif(count(*), 0) from activities ra where ra.process = p.oid)";
                if (cond) range(q, column, number(v.getValue()), number(v.getValue2()));
                break;
            case "procStart":
                column = "p.started";
                if (cond) range(q, column, millis(v.getValue(), false), millis(v.getValue2(), true));
                break;
            case "procFinish":
                column = "(case when ps.keyvalue like 'closed%' then p.laststatetime end)";
                if (cond) range(q, column, millis(v.getValue(), false), millis(v.getValue2(), true));
                break;
            case "processDeadline":
                column = "(case when p.limittime > 0 and p.limittime < " + now + " then (" + now + " - p.limittime) / 86400000 end)";
                if (cond) range(q, column, number(v.getValue()), number(v.getValue2()));
                break;
            case "resultsInOneRow":
                continue;
            default:
                if (TASK_FIELDS.contains(name)) {
                    if (!q.activities) {
                        continue;
                    }
                    column = taskField(q, v, userName, now);
                    if (column == null) {
                        continue;
                    }
                } else {
                    // a process variable
                    column = "(select d.variablevaluevchar from processdata d where d.process = p.oid and d.variabledefinitionid = ? order by d.ordno limit 1)";
                    if (cond) {
                        q.where.append(" and exists (select 1 from processdata dv where dv.process = p.oid and dv.variabledefinitionid = ?");
                        q.whereParams.add(name);
                        text(q, "dv.variablevaluevchar", v, false);
                        q.where.append(")");
                    }
                    if (isOn(v.getActive())) {
                        q.columnParams.add(name);
                    }
                }
            }
            if (isOn(v.getActive())) {
                q.columns.add(column);
                q.shown.add(v);
            }
        }
        if (com.talrarex.util.Authorization.CheckRight("System", userName, false) != com.talrarex.util.Authorization.nFULL) {
            // a user without the right to the system sees the processes he started or took part in
            q.where.append(" and (p.resourcerequesterid = ? or exists (select 1 from activities ua where ua.process = p.oid and ua.resourceid = ?)"
                    + " or exists (select 1 from assignmentstable us where us.activityprocessid = p.id and us.resourceid = ?))");
            q.whereParams.add(userName);
            q.whereParams.add(userName);
            q.whereParams.add(userName);
        }
        return q;
    }

    /** The column of an activity's field, with its condition; null for a field that is only a condition. */
    private static String taskField(ProcessSearchQuery q, AdvanceVariableForm v, String userName, long now) {
        boolean cond = hasCondition(v);
        switch (v.getName()) {
        case "taskName":
            if (cond) text(q, "a.name", v, true);
            return "a.name";
        case "taskStateSelect":
            if (cond) text(q, "ast.keyvalue", v, false);
            return "ast.keyvalue";
        case "taskUser":
            if (cond) {
                q.where.append(" and (a.resourceid = ? or exists (select 1 from assignmentstable tu where tu.activity = a.oid and tu.resourceid = ?))");
                q.whereParams.add(v.getValue().trim());
                q.whereParams.add(v.getValue().trim());
            }
            return "a.resourceid";
        case "taskStart":
            if (cond) range(q, "a.activated", millis(v.getValue(), false), millis(v.getValue2(), true));
            return "a.activated";
        case "taskFinish": {
            String column = "(case when ast.keyvalue like 'closed%' then a.laststatetime end)";
            if (cond) range(q, column, millis(v.getValue(), false), millis(v.getValue2(), true));
            return column;
        }
        case "taskDeadline": {
            String column = "(case when a.limittime > 0 and a.limittime < " + now + " then (" + now + " - a.limittime) / 86400000 end)";
            if (cond) range(q, column, number(v.getValue()), number(v.getValue2()));
            return column;
        }
        case "taskDeadlineName": {
            String column = "(select min(dl.exceptionname) from deadlines dl where dl.activity = a.oid)";
            if (cond) {
                q.where.append(" and exists (select 1 from deadlines dn where dn.activity = a.oid");
                text(q, "dn.exceptionname", v, true);
                q.where.append(")");
            }
            return column;
        }
        case "onlyActiveTask":
            if (isOn(v.getValue())) q.where.append(" and a.state < 1000006");
            return null;
        case "onlyLoggedUserTask":
            if (isOn(v.getValue())) {
                q.where.append(" and exists (select 1 from assignmentstable lu where lu.activity = a.oid and lu.resourceid = ?)");
                q.whereParams.add(userName);
            }
            return null;
        default:
            return null;
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /**
     * Searches the processes (or, when a field of the activities is shown or filled, their
     * activities) that the fields' conditions and the variables' values select and the user may
     * see; each result holds the shown fields and variables, in the form's order, and the link that
     * opens it (the process's history, or the activity).
     *
     * @param pageSize results per page, 0 for all
     * @param offset results skipped
     * @param sortOrderType 0 ascending, else descending, by the field sortColumnName (else by the fields' sortType, else newest first)
     * @param countQuery receives at index 0 the count query of this search, for {@link #getSizeAdavanceProcessSearch(AdvanceVariableForm[], String, String)}
     * @param onlyCount only fill countQuery, return an empty list
     */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize,
            int offset, int sortOrderType, String sortColumnName, java.util.Vector countQuery, boolean onlyCount) {
        ProcessSearchQuery q = processSearchQuery(variables, userName);
        countQuery.clear();
        countQuery.add(q.countSql());
        ArrayList<AdvanceSearchResult> results = new ArrayList<AdvanceSearchResult>();
        if (onlyCount) {
            return results;
        }
        StringBuilder sql = new StringBuilder("select p.id").append(q.activities ? ", a.id" : ", null");
        for (String column : q.columns) {
            sql.append(", ").append(column);
        }
        sql.append(q.from).append(q.where);
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < q.shown.size(); i++) {
            AdvanceVariableForm v = q.shown.get(i);
            if (StringUtils.isNotEmpty(sortColumnName)) {
                if (sortColumnName.equals(v.getName())) {
                    order.add((i + 3) + (sortOrderType == 0 ? " asc" : " desc"));
                }
            } else if ("asc".equalsIgnoreCase(v.getSortType()) || "desc".equalsIgnoreCase(v.getSortType())) {
                order.add((i + 3) + " " + v.getSortType().toLowerCase());
            }
        }
        order.add("p.created desc");
        order.add("p.id");
        if (q.activities) {
            order.add("a.activated");
            order.add("a.id");
        }
        sql.append(" order by ").append(StringUtils.join(order, ", "));
        if (pageSize > 0) {
            sql.append(" limit ").append(pageSize);
        }
        if (offset > 0) {
            sql.append(" offset ").append(offset);
        }
        List<Object> params = new ArrayList<Object>(q.columnParams);
        params.addAll(q.whereParams);
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(CONST_DATEFORMAT);
                while (rs.next()) {
                    AdvanceSearchResult r = new AdvanceSearchResult();
                    r.setProcessId(rs.getString(1));
                    r.setActivityId(rs.getString(2));
                    r.setSearchLink(r.getActivityId() == null ? "/ShowProcessHistory.do?ProcessId=" + r.getProcessId()
                            : "/ProcesActivity.do?processKey=" + r.getProcessId() + "&activityId=" + r.getActivityId());
                    for (int i = 0; i < q.shown.size(); i++) {
                        AdvanceVariableForm v = q.shown.get(i);
                        Object value = rs.getObject(i + 3);
                        String text = value == null ? "" : String.valueOf(value);
                        if (value instanceof Number && v.getName().matches("procStart|procFinish|taskStart|taskFinish")) {
                            text = sdf.format(new java.util.Date(((Number) value).longValue()));
                        }
                        AdvanceSearchResult.AdvanceVariable av = r.addVariable(v.getName(), text);
                        av.setViewname(v.getViewname());
                        av.setPosition(v.getPosition());
                    }
                    results.add(r);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Advanced search failed: " + e.getMessage(), e);
        } finally {
            CloseConnection(con);
        }
        return results;
    }

    /** As {@link #AdavanceProcessSearch(AdvanceVariableForm[], String, int, int, int, String, java.util.Vector, boolean)}, for a request. */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize,
            int offset, int sortOrderType, String sortColumnName, java.util.Vector countQuery, boolean onlyCount, HttpServletRequest request) {
        return AdavanceProcessSearch(variables, userName, pageSize, offset, sortOrderType, sortColumnName,
                countQuery, onlyCount);
    }

    /** How many results the search finds for the user. */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName) {
        return getSizeAdavanceProcessSearch(variables, userName, processSearchQuery(variables, userName).countSql());
    }

    /** Runs the count query that the search with these fields gave (countQuery), with the fields' values. */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, String countSql) {
        ProcessSearchQuery q = processSearchQuery(variables, userName);
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement(countSql)) {
            bind(ps, q.whereParams);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Advanced search count failed: " + e.getMessage(), e);
        } finally {
            CloseConnection(con);
        }
    }

    /** The search views a user sees (own, public, shared) that search that source ("advanceSearch", "SQLQuery"). */
    public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserSource(final String userName, final String sourceName) {
        ArrayList<UserSearchViewTable> result = new ArrayList<UserSearchViewTable>();
        for (UserSearchViewTable view : GetAllUserSearchViewsForUser(userName)) {
            if (sourceName.equalsIgnoreCase(view.getSourceName())) {
                result.add(view);
            }
        }
        return result;
    }

    /** The comments written on the activities of a process, oldest first. */
    public ArrayList<CommentsTable> GetAllCommentsForProcess(final String processId) {
        return inTransaction(session -> DBManagement.<CommentsTable>list(session.createCriteria(CommentsTable.class)
                .add(Restrictions.eq("processId", processId)).addOrder(Order.asc("timestamp")).addOrder(Order.asc("id"))));
    }

    // ---- e-mail notifications of a process type: the definition (pm_notificationdef), the activities it
    // is sent for (pm_notificationprocact) and its recipients (pm_notificationrecipient), joined by the
    // definition's id

    /** Stores a new notification definition; its id. */
    public Long addNotificationDef(final NotificationDefTable notificationDef) {
        return inTransaction(session -> (Long) session.save(notificationDef));
    }

    public long addNotificationProcAct(final NotificationProcActTable notificationProcAct) {
        return inTransaction(session -> (Long) session.save(notificationProcAct));
    }

    public long addNotificationRecipient(final NotificationRecipientTable notificationRecipient) {
        return inTransaction(session -> (Long) session.save(notificationRecipient));
    }

    /** The notification definition of that id, or null. */
    public NotificationDefTable getNotificationDefById(final String notificationDefId) {
        return inTransaction(session -> (NotificationDefTable) session.get(NotificationDefTable.class, Long.valueOf(notificationDefId.trim())));
    }

    /** The notification definitions sent for activities of that process type, in the order they were made. */
    public ArrayList<NotificationDefTable> getNotificationDefByProcessDefId(final String processDefId) {
        return inTransaction(session -> {
            List<Long> ids = new ArrayList<Long>();
            for (NotificationProcActTable procAct : DBManagement.<NotificationProcActTable>list(session
                    .createCriteria(NotificationProcActTable.class).add(Restrictions.eq("processDefId", processDefId)))) {
                ids.add(Long.valueOf(procAct.getNotificationDefId()));
            }
            if (ids.isEmpty()) {
                return new ArrayList<NotificationDefTable>();
            }
            return DBManagement.<NotificationDefTable>list(session.createCriteria(NotificationDefTable.class)
                    .add(Restrictions.in("id", ids)).addOrder(Order.asc("id")));
        });
    }

    /** The activities (process type, activity definition) a notification definition is sent for. */
    public ArrayList<NotificationProcActTable> getNotificationProcActByNotificationDefId(final String notificationDefId) {
        return inTransaction(session -> DBManagement.<NotificationProcActTable>list(session.createCriteria(NotificationProcActTable.class)
                .add(Restrictions.eq("notificationDefId", notificationDefId)).addOrder(Order.asc("id"))));
    }

    public ArrayList<NotificationRecipientTable> getNotificationRecipientByNotificationDefId(final String notificationDefId) {
        return inTransaction(session -> DBManagement.<NotificationRecipientTable>list(session.createCriteria(NotificationRecipientTable.class)
                .add(Restrictions.eq("notificationDefId", notificationDefId)).addOrder(Order.asc("id"))));
    }

    /** Deletes the notification definition with its activities and recipients. */
    public void deleteNotificationDef(final String notificationDefId) {
        inTransaction(session -> {
            for (Object row : getNotificationProcActByNotificationDefId(notificationDefId)) {
                session.delete(row);
            }
            for (Object row : getNotificationRecipientByNotificationDefId(notificationDefId)) {
                session.delete(row);
            }
            Object def = session.get(NotificationDefTable.class, Long.valueOf(notificationDefId.trim()));
            if (def != null) {
                session.delete(def);
            }
            return null;
        });
    }

    // ---- deleting a user's search view: its shares and its variables

    /** Deletes the share (pm_usersearchviewprotection row) of that id. */
    public void deleteUserSearchViewProtection(final String protectionId) {
        inTransaction(session -> {
            Object share = session.get(UserSearchViewProtectionTable.class, Long.valueOf(protectionId.trim()));
            if (share != null) {
                session.delete(share);
            }
            return null;
        });
    }

    /** Deletes every variable (field, column) of the search view. */
    public void deleteAdvanceSearchVariableForView(final String viewId) {
        inTransaction(session -> {
            for (AdvanceSearchVariableTable variable : GetAllAdvanceSearchVariableInView(viewId)) {
                session.delete(variable);
            }
            return null;
        });
    }

    /** The highest order of the document classes, or null when there is none. */
    public Long getMaxOrderDocClass() {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("select max(orderid) from pm_docclasses"); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? (Long) rs.getObject(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the order of the document classes", e);
        } finally {
            CloseConnection(con);
        }
    }

    private static void bindDocClass(PreparedStatement ps, DocClassTable dc) throws SQLException {
        ps.setString(1, dc.getName());
        ps.setString(2, dc.getDescription());
        ps.setObject(3, dc.getDocClassDirectoryId());
        ps.setString(4, dc.getDocClassIndexPath());
        ps.setString(5, dc.getExpireDocumentType());
        ps.setString(6, dc.getExpirationValue());
        ps.setBoolean(7, Boolean.parseBoolean(dc.getDocClassIndex()));
        ps.setBoolean(8, Boolean.parseBoolean(dc.getEncoding()));
        ps.setBoolean(9, Boolean.parseBoolean(dc.getCompressing()));
        ps.setString(10, dc.getCipherAlgorithm());
        ps.setObject(11, dc.getKeyLength());
        ps.setObject(12, dc.getDocClassOrderId());
    }

    /** Stores a new document class (pm_docclasses) and makes its index table pm_idx000&lt;id&gt;; its id, which is also set on it. */
    public long addDocClass(DocClassTable docClass) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("insert into pm_docclasses (name, description, directoryid, index_path, "
                + "expiration_type, expiration, indexing, encoding, compressing, cipher_algorithm, key_length, orderid, show_by_link, "
                + "logical_connection) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false, ?) returning id")) {
            bindDocClass(ps, docClass);
            ps.setString(13, com.valdador.pwfl.archive.DocumentClass.DEFAULT_LOGICAL_CONNECTION);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                docClass.setId(rs.getLong(1));
            }
            try (Statement st = con.createStatement()) {
                for (String query : NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(docClass.getId().toString())) {
                    st.executeUpdate(query);
                }
            }
            return docClass.getId();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not add the document class " + docClass.getName(), e);
        } finally {
            CloseConnection(con);
        }
    }

    /** Stores the changes of a document class; its id. */
    public long changeDocClass(DocClassTable docClass) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("update pm_docclasses set name = ?, description = ?, directoryid = ?, "
                + "index_path = ?, expiration_type = ?, expiration = ?, indexing = ?, encoding = ?, compressing = ?, "
                + "cipher_algorithm = ?, key_length = ?, orderid = ? where id = ?")) {
            bindDocClass(ps, docClass);
            ps.setLong(13, docClass.getId());
            ps.executeUpdate();
            return docClass.getId();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not change the document class " + docClass.getId(), e);
        } finally {
            CloseConnection(con);
        }
    }

    // ---- members that the document, delegation, group, login and report code calls

    /** The login domain whose single sign-on (SPNEGO) realm name is that one, ignoring case, or null. */
    public DomainTable getDomainBySpnego(final String spnegoName) {
        return inTransaction(session -> (DomainTable) session.createCriteria(DomainTable.class)
                .add(Restrictions.eq("spnego", spnegoName).ignoreCase()).setMaxResults(1).uniqueResult());
    }

    /** Stores a condition (or an interface protector) of a document class; its id. */
    public long addDocClassConditionProtection(final DocClassConditionProtectionTable protection) {
        return inTransaction(session -> {
            DocumentProtection dp = new DocumentProtection();
            dp.setDocumentClass((com.valdador.pwfl.archive.DocumentClass) session.load(com.valdador.pwfl.archive.DocumentClass.class,
                    Long.valueOf(protection.getDocClassId())));
            dp.setUserId(protection.getUserId());
            dp.setIsGroup(protection.getIsGroup() == null ? null : Boolean.valueOf(protection.getIsGroup()));
            dp.setCondition(protection.getCondition());
            dp.setConditionType(protection.getConditionType());
            dp.setProtector(protection.getProtector());
            SpringContext.getBean(DocumentProtectionService.class).createDocumentProtection(dp);
            protection.setId(dp.getId());
            return dp.getId();
        });
    }

    /** The document of that id in the document class, with its file and indexes, or null. */
    public com.talrarex.util.DocumentData GetDocument(String docClassId, String documentId) {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentDataService.class)
                .getDocumentData(Long.valueOf(docClassId.trim()), Long.valueOf(documentId.trim()));
    }

    /** The document class that holds the file (pm_files.docclassid), or null. */
    public DocClassTable getDocClassNameForFileId(Long fileId) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("select docclassid from pm_files where id = ?")) {
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getObject(1) != null ? getDocClass(rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the document class of the file " + fileId, e);
        } finally {
            CloseConnection(con);
        }
    }

    private static int deleteWhere(final String hql, final Object... params) {
        return inTransaction(session -> {
            org.hibernate.Query query = session.createQuery(hql);
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i, params[i]);
            }
            return query.executeUpdate();
        });
    }

    /** Removes the shares of calendars with that user or group. */
    public int deleteUserCalendarShareByShareUserId(String shareUserId) {
        return deleteWhere("delete from CalendarShareTable where shareUserId = ?", shareUserId);
    }

    /** Removes the shares of reports with that user (or group, with isGroup). */
    public int deleteReportProtectionByShareUserId(String shareUserId, boolean isGroup) {
        return deleteWhere("delete from ReportsProtectionTable where shareUserId = ? and isGroup = ?", shareUserId,
                String.valueOf(isGroup));
    }

    /** Removes the shares of search views with that user (or group, with isGroup). */
    public int deleteUserSearchViewProtectionByShareUserId(String shareUserId, boolean isGroup) {
        return deleteWhere("delete from UserSearchViewProtectionTable where shareUserId = ? and isGroup = ?", shareUserId,
                String.valueOf(isGroup));
    }

    /** Removes the recipients of notifications of that type ("user", "group", …) and value. */
    public int deleteNotificationRecipientById(String recipientType, String recipientVal) {
        return deleteWhere("delete from NotificationRecipientTable where recipientType = ? and recipientVal = ?", recipientType,
                recipientVal);
    }

    /** Every delegation of every user, with the real names of the user and of the delegate, in the order they were made. */
    public List<com.talrarex.util.UserDelegationsView> getUsersDelegations() {
        List<UserDelegationsTable> delegations = GetUsersDelegations("", "", "");
        List<com.talrarex.util.UserDelegationsView> result = new ArrayList<com.talrarex.util.UserDelegationsView>();
        for (UserDelegationsTable d : delegations) {
            com.talrarex.util.UserDelegationsView v = new com.talrarex.util.UserDelegationsView();
            v.setId(d.getId());
            v.setParentId(d.getParentId());
            v.setSProcesId(d.getSProcesId());
            v.setSParticipantId(d.getSParticipantId());
            v.setSUser(d.getSUser());
            v.setSDelegatedUser(d.getSDelegatedUser());
            v.setLStartDate(d.getLStartDate());
            v.setLFinishDate(d.getLFinishDate());
            v.setSActive(d.getSActive());
            v.setsRealUserName(realUserName(d.getSUser()));
            v.setsDelegatedRealUserName(realUserName(d.getSDelegatedUser()));
            result.add(v);
        }
        return result;
    }

    private static String realUserName(String userName) {
        try {
            return org.enhydra.shark.Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userName);
        } catch (Exception e) {
            log.debug("No real name of " + userName + ": " + e.getMessage());
            return userName;
        }
    }

    /** The delegation of the activity to that user (pm_delegated_activities), or null. */
    public DelegatedActivitiesTable GetActivityDelegationForActivity(final String activityId, final String delegatedUser) {
        return inTransaction(session -> (DelegatedActivitiesTable) session.createCriteria(DelegatedActivitiesTable.class)
                .add(Restrictions.eq("activityId", activityId)).add(Restrictions.eq("delegatedUser", delegatedUser))
                .addOrder(Order.asc("id")).setMaxResults(1).uniqueResult());
    }

    /**
     * The query of an advanced search with these fields, for a report's view: the process id
     * (processid), with activities their id (activityid), and each shown field under its name in
     * lower case; the fields' values stand in it as SQL literals, since a view keeps its query as text.
     */
    public String getAdavanceProcessSearchQuery(AdvanceVariableForm[] variables, String userName) {
        ProcessSearchQuery q = processSearchQuery(variables, userName);
        StringBuilder sql = new StringBuilder("select p.id as processid");
        if (q.activities) {
            sql.append(", a.id as activityid");
        }
        for (int i = 0; i < q.columns.size(); i++) {
            sql.append(", ").append(q.columns.get(i)).append(" as \"")
                    .append(q.shown.get(i).getName().toLowerCase().replace("\"", "")).append('"');
        }
        sql.append(q.from).append(q.where);
        List<Object> params = new ArrayList<Object>(q.columnParams);
        params.addAll(q.whereParams);
        StringBuilder out = new StringBuilder();
        int p = 0;
        for (char c : sql.toString().toCharArray()) {
            if (c != '?') {
                out.append(c);
                continue;
            }
            Object value = params.get(p++);
            out.append(value instanceof Number ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'");
        }
        return out.toString();
    }

    /**
     * The ids of the processes of a definition whose index values (its pm_idx table, one column per
     * variable) equal all the given values; each process once, in id order.
     */
    public static ArrayList<String> SearchProcess(HashMap<String, String> indecies, String processDefId) {
        String table = GetProcessTypesTable(processDefId);
        StringBuilder sql = new StringBuilder("select processid from ").append(table).append(" where 1 = 1");
        List<String> values = new ArrayList<String>();
        for (java.util.Map.Entry<String, String> e : indecies.entrySet()) {
            if (!e.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("Not a variable name: " + e.getKey());
            }
            sql.append(" and ").append(e.getKey()).append(" = ?");
            values.add(e.getValue());
        }
        sql.append(" group by processid order by min(id)");
        ArrayList<String> result = new ArrayList<String>();
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not search the processes of " + processDefId, e);
        } finally {
            CloseConnection(con);
        }
        return result;
    }

    // ---- the planned import/export tasks: definitions read and written whole

    /** Every notification definition, in the order they were made. */
    public ArrayList<NotificationDefTable> GetAllNotificationDefs() {
        return inTransaction(session -> DBManagement.<NotificationDefTable>list(session.createCriteria(NotificationDefTable.class)
                .addOrder(Order.asc("id"))));
    }

    /** The archive link (pm_links) of that name, or null. */
    public LinkTable getLinkByName(String linkName) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("select id, name, description from pm_links where name = ?")) {
            ps.setString(1, linkName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                LinkTable link = new LinkTable(rs.getString("name"), rs.getString("description"));
                link.setId(rs.getLong("id"));
                return link;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the link " + linkName, e);
        } finally {
            CloseConnection(con);
        }
    }

    /** Stores one setting of the user (language, template, pageSize, defaultView, ...); see {@link #GetUserData}. */
    public void saveUserData(String userName, String fieldName, String value) {
        SpringContext.getBean(com.valdador.pwfl.administration.user.UserSettingsService.class).setUserSetting(userName, fieldName, value);
    }

    /** The names of all users, active or not. */
    @SuppressWarnings("unchecked")
    public List<String> getAllUsers() {
        return inTransaction(session -> new ArrayList<String>(session.createCriteria(com.valdador.pwfl.administration.user.User.class)
                .setProjection(org.hibernate.criterion.Projections.property("userName")).list()));
    }

    /** Stores a new action of a document class; its id, or -1 when it could not be stored. */
    public long addAction(ActionTable action) {
        return saveOrMinusOne(action);
    }

    /** Stores a new document template of a process type; its id, or -1 when it could not be stored. */
    public long addDocumentTemplate(DocumentTemplateTable template) {
        return saveOrMinusOne(template);
    }

    /** Stores a comment written on an activity. */
    public void addComments(CommentsTable comment) {
        inTransaction(session -> session.save(comment));
    }

    private static long saveOrMinusOne(final Object row) {
        try {
            return inTransaction(session -> (Long) session.save(row));
        } catch (RuntimeException e) {
            log.error("Could not store " + row.getClass().getSimpleName(), e);
            return -1;
        }
    }

    // ---- indexes of a document class (ChangeIndexAction, DeleteIndexAction, ImportDocClasses) ----

    /**
     * The column type in pm_idx000&lt;class&gt; for an index type (integer, float, date, string, list), as
     * IndexType reads the type and FileServiceImpl converts its values.
     */
    private static String indexColumnType(String indexType) {
        switch (IndexType.getType(indexType)) {
        case LONG:
            return "int8";
        case DOUBLE:
            return "float8";
        case DATE:
            return "timestamp";
        default:
            return "varchar(" + com.talrarex.database.dbspecific.NativeDatabase.getImplementation().getVarcharLength() + ")";
        }
    }

    /**
     * Adds the index to its document class (pm_docclass_indexes) and its column idx000&lt;id&gt; to the
     * class's index table; an index without an order comes after the class's others. The new id, or -1
     * when it could not be stored.
     */
    public long addIndex(IndexTable index) {
        if (index.getIndexOrderId() == null) {
            Long max = getMaxOrderIndex(String.valueOf(index.getDocclassId()));
            index.setIndexOrderId(max == null ? 0L : max + 1);
        }
        Connection con = ConnectToDB();
        try {
            try (PreparedStatement ps = con.prepareStatement("insert into pm_docclass_indexes "
                    + "(docclassid, name, description, type, orderid, index_values) values (?, ?, ?, ?, ?, ?) returning id")) {
                ps.setLong(1, index.getDocclassId());
                ps.setString(2, index.getIndexName());
                ps.setString(3, index.getIndexDescription());
                ps.setString(4, index.getIndexType());
                ps.setObject(5, index.getIndexOrderId());
                ps.setString(6, index.getIndexValues());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    index.setId(rs.getLong(1));
                }
            }
            try (Statement st = con.createStatement()) {
                st.executeUpdate("ALTER TABLE IF EXISTS pm_idx000" + index.getDocclassId() + " ADD COLUMN IF NOT EXISTS idx000"
                        + index.getId() + " " + indexColumnType(index.getIndexType()));
            }
            return index.getId();
        } catch (SQLException e) {
            log.error("Could not add the index " + index.getIndexName(), e);
            return -1;
        } finally {
            CloseConnection(con);
        }
    }

    /** Stores the name, description, type and values of an index. */
    public void changeIndex(IndexTable index) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("update pm_docclass_indexes set docclassid = ?, name = ?, "
                + "description = ?, type = ?, index_values = ? where id = ?")) {
            ps.setLong(1, index.getDocclassId());
            ps.setString(2, index.getIndexName());
            ps.setString(3, index.getIndexDescription());
            ps.setString(4, index.getIndexType());
            ps.setString(5, index.getIndexValues());
            ps.setLong(6, index.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not change the index " + index.getId(), e);
        } finally {
            CloseConnection(con);
        }
    }

    /** Deletes the index and its column in the class's index table; an unknown id changes nothing. */
    public void deleteIndex(String indexId) {
        IndexTable index = getIndex(indexId);
        if (index == null) {
            return;
        }
        Connection con = ConnectToDB();
        try {
            try (PreparedStatement ps = con.prepareStatement("delete from pm_docclass_indexes where id = ?")) {
                ps.setLong(1, index.getId());
                ps.executeUpdate();
            }
            try (Statement st = con.createStatement()) {
                st.executeUpdate("ALTER TABLE IF EXISTS pm_idx000" + index.getDocclassId() + " DROP COLUMN IF EXISTS idx000" + index.getId());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete the index " + indexId, e);
        } finally {
            CloseConnection(con);
        }
    }

    /** The highest position among the indexes of the document class, or null when it has none. */
    public Long getMaxOrderIndex(String docClassId) {
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement("select max(orderid) from pm_docclass_indexes where docclassid = ?")) {
            ps.setLong(1, Long.parseLong(docClassId.trim()));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return (Long) rs.getObject(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the index positions of the document class " + docClassId, e);
        } finally {
            CloseConnection(con);
        }
    }
    // ---- full-text search results ----

    /**
     * The document of that id in the document class, with its file and indexes, or null when there is
     * none or the document-protection conditions (conditionQuery, as Authorization.GetDocClassConditionProtection
     * builds it: blank or " and (...)" over pm_files and the class's index table) leave it out.
     */
    public com.talrarex.util.DocumentData GetDocument(String docClassId, String documentId, String conditionQuery) {
        long classId = Long.parseLong(docClassId.trim());
        String indexTable = "pm_idx000" + classId;
        String sql = "select " + indexTable + ".fileid from " + indexTable + " join pm_files on pm_files.id = " + indexTable
                + ".fileid where " + indexTable + ".id = ?" + (conditionQuery == null ? "" : conditionQuery);
        Long fileId = null;
        Connection con = ConnectToDB();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, Long.parseLong(documentId.trim()));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    fileId = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the document " + documentId + " of the document class " + docClassId, e);
        } finally {
            CloseConnection(con);
        }
        return fileId == null ? null
                : SpringContext.getBean(com.valdador.pwfl.archive.DocumentDataService.class).getDocumentDataByFileId(classId, fileId);
    }
    // ---- running a report

    /**
     * One page of a report's rows (pageSize 0: all of them, from offset), ordered first by the
     * clicked column when orderColumn is one, with the count of all its rows; each row holds the
     * report's shown columns with their shown names. The queries run on a read-only connection.
     */
    public com.talrarex.util.reports.ReportResults ReportCreate(com.talrarex.util.reports.Report report, String userName, int pageSize,
            int offset, int orderType, String orderColumn) throws SQLException {
        String sql = report.query(orderType, orderColumn);
        String countSql = report.countQuery();
        java.util.List<String> names = report.names();
        log.debug("Report " + report.name() + " for " + userName + ": " + sql);
        ArrayList<com.talrarex.util.ReportResult> rows = new ArrayList<com.talrarex.util.ReportResult>();
        int records;
        Connection con = ConnectToDB();
        try {
            boolean readOnly = con.isReadOnly();
            con.setReadOnly(true);
            try {
                try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(countSql)) {
                    rs.next();
                    records = rs.getInt(1);
                }
                String page = pageSize > 0 ? sql + " limit ? offset ?" : sql + " offset ?";
                try (PreparedStatement ps = con.prepareStatement(page)) {
                    int p = 1;
                    if (pageSize > 0) {
                        ps.setInt(p++, pageSize);
                    }
                    ps.setInt(p, Math.max(0, offset));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            com.talrarex.util.ReportResult row = new com.talrarex.util.ReportResult();
                            for (String name : names) {
                                row.getAlVariables().add(new com.talrarex.util.ReportResult.AdvanceVariable(name,
                                        report.variableViewName(name), rs.getString(name)));
                            }
                            rows.add(row);
                        }
                    }
                }
            } finally {
                con.setReadOnly(readOnly);
            }
        } finally {
            CloseConnection(con);
        }
        return new com.talrarex.util.reports.ReportResults(rows, records);
    }
    /** The variables of a saved report, in the order they were stored. */
    public ArrayList<ReportVariableTable> getReportVariables(final String reportId) {
        return inTransaction(session -> DBManagement.<ReportVariableTable>list(session.createCriteria(ReportVariableTable.class)
                .add(Restrictions.eq("reportId", reportId.trim())).addOrder(Order.asc("id"))));
    }

    // ---- the view import ----

    /** Stores a share of a search view with a user or a group; its id, or -1 when it could not be stored. */
    public long addUserSearchViewProtection(UserSearchViewProtectionTable protection) {
        return saveOrMinusOne(protection);
    }

    /**
     * The newest versions of the documents of the class whose index values equal the given ones (index to value; an
     * empty value puts no condition on its index), added between dateFrom and dateTo ("yyyy-MM-dd[ HH:mm]", blank for no bound), ordered by the shown column
     * sortColumnNr (sortOrderType 1 descending, else ascending; 0 for no order), a page of pageSize from offset
     * (0 for all); the user's document-class protection applies unless allRights is the all-rights mark.
     */
    public static ArrayList<com.talrarex.util.DocumentData> SearchDocClass(HashMap<IndexTable, String> indecies, String docClassId,
            String userName, String dateFrom, String dateTo, int sortOrderType, int sortColumnNr, int pageSize, int offset,
            long allRights) {
        java.util.Map<String, Object> byIndexId = new java.util.LinkedHashMap<String, Object>();
        for (java.util.Map.Entry<IndexTable, String> e : indecies.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                byIndexId.put(e.getKey().getId().toString(), e.getValue());
            }
        }
        com.talrarex.database.files.DocumentSearch search = com.talrarex.database.files.DocumentSearch
                .buildFromIndexesMap(userName, allRights, docClassId, byIndexId)
                .addDates(dateFrom, dateTo, false)
                .addOrder(sortOrderType, sortColumnNr)
                .addLimitOffset(pageSize, offset);
        return new ArrayList<com.talrarex.util.DocumentData>(search.list());
    }

    // ---- document class actions by event, and the search over a link (set) of document classes

    /** The actions of the document class that react to the event (their source is the event's source name). */
    public static ArrayList<ActionTable> GetActionsByType(final String docClassId, final DocumentEventTypes eventType) {
        final String source = ActionTable.getSourceName(eventType);
        if (docClassId == null || !docClassId.trim().matches("\\d+")) {
            return new ArrayList<ActionTable>(); // no document class: no actions
        }
        return inTransaction(session -> list(session.createCriteria(ActionTable.class)
                .add(Restrictions.eq("docclassId", Long.valueOf(docClassId.trim())))
                .add(Restrictions.eq("actionSource", source)).addOrder(Order.asc("id"))));
    }

    private static com.talrarex.struts.form.VariableListForm variable(String name, String id, String type, String value,
            String operator, String show) {
        com.talrarex.struts.form.VariableListForm v = new com.talrarex.struts.form.VariableListForm();
        v.setVarName(name);
        v.setVarID(id);
        v.setVarType(type);
        v.setVarValue(value);
        v.setVarOperator(operator);
        v.setVarShow(show);
        return v;
    }

    /**
     * Searches the documents of a link (set): lines[0] holds the link's id, lines[1..] (up to the first without a name)
     * a link index id (VarName), the searched value, its operator and whether it is shown ("on"). In each chosen
     * document class the value is looked for in the class's index that the link index is connected to; a searched link
     * index connected to no index of a chosen class is a wrong configuration and throws ArrayIndexOutOfBoundsException.
     * With checkReadRight, classes the user may not read are left out. The documents of all classes come together,
     * ordered by the sortColumnNumber-th column of the result (1 the row number, 2 the document class, then the shown
     * link indexes, then the date; sortOrderType 1 descending, 2 ascending), and the page of pageSize from offset is
     * given (pageSize -1: all) with the count of all. The documents' shown index values carry the link index's id.
     */
    public CountedResult<com.talrarex.util.DocumentData> searchLinkCounted(com.talrarex.struts.form.VariableListForm[] lines, String username,
            String dateStart, String dateFinish, int pageSize, int offset, int sortOrderType, int sortColumnNumber,
            ArrayList<String> docClassIds, boolean showDate, boolean checkReadRight) {
        Long linkId = Long.valueOf(lines[0].VarValue.trim());
        List<com.valdador.pwfl.archive.LinkConnection> connections = SpringContext.getBean(com.valdador.pwfl.archive.LinkService.class)
                .getLinkConnectionsForLink(linkId, "linkIndex", "documentClass", "documentClassIndex");
        List<String> shownLinkIndexes = new ArrayList<>();
        for (int i = 1; i < lines.length && lines[i] != null && lines[i].VarName != null; i++) {
            if ("on".equalsIgnoreCase(lines[i].VarShow)) {
                shownLinkIndexes.add(lines[i].VarName);
            }
        }
        List<com.talrarex.util.DocumentData> found = new ArrayList<>();
        for (String docClassId : docClassIds) {
            if (checkReadRight && !mayRead(docClassId, username)) {
                continue;
            }
            List<com.talrarex.struts.form.VariableListForm> vars = new ArrayList<>();
            vars.add(variable("DocClassId", null, null, docClassId, null, null));
            for (int i = 1; i < lines.length && lines[i] != null && lines[i].VarName != null; i++) {
                com.talrarex.struts.form.VariableListForm line = lines[i];
                boolean searched = StringUtils.isNotEmpty(line.VarValue);
                if (!searched && !"on".equalsIgnoreCase(line.VarShow)) {
                    continue;
                }
                com.valdador.pwfl.archive.LinkConnection connection = null;
                for (com.valdador.pwfl.archive.LinkConnection c : connections) {
                    if (c.getLinkIndex().getId().toString().equals(line.VarName) && c.getDocumentClass().getId().toString().equals(docClassId)) {
                        connection = c;
                    }
                }
                if (connection == null) {
                    if (searched) {
                        throw new ArrayIndexOutOfBoundsException("The link index " + line.VarName
                                + " is connected to no index of the document class " + docClassId);
                    }
                    continue;
                }
                IndexTable index = getIndex(connection.getDocumentClassIndex().getId().toString());
                vars.add(variable(line.VarName, index.getId().toString(), index.getIndexType(), line.VarValue, line.VarOperator, line.VarShow));
            }
            com.talrarex.database.files.DocumentSearch search = new com.talrarex.database.files.DocumentSearch(username, 0L)
                    .addIndexes(vars.toArray(new com.talrarex.struts.form.VariableListForm[0]));
            if (search == null) {
                continue;
            }
            search = search.addDates(dateStart, dateFinish, false).addOnlyNewestRestriction();
            DocClassTable docClass = getDocClass(docClassId);
            for (com.talrarex.database.files.ExtendedDocumentData document : search.list()) {
                document.setLDocClassName(docClass == null ? docClassId : docClass.getName());
                for (com.talrarex.util.IndexData value : document.getAlIndecies()) {
                    value.setId(Long.valueOf(value.getName()));
                }
                found.add(document);
            }
        }
        if (sortOrderType > 0 && sortColumnNumber > 1) {
            final int column = sortColumnNumber;
            java.util.Comparator<com.talrarex.util.DocumentData> order = java.util.Comparator.comparing(d -> {
                if (column == 2) {
                    return StringUtils.defaultString(d.getLDocClassName());
                }
                if (column - 3 < shownLinkIndexes.size()) {
                    return StringUtils.defaultString(d.getIndexValue(Long.valueOf(shownLinkIndexes.get(column - 3))));
                }
                return StringUtils.defaultString(d.getSDocumentDate());
            });
            found.sort(sortOrderType == 1 ? order.reversed() : order);
        }
        int from = Math.max(0, Math.min(offset, found.size()));
        int to = pageSize < 0 ? found.size() : Math.min(found.size(), from + pageSize);
        return new CountedResult<com.talrarex.util.DocumentData>(found.size(), new ArrayList<>(found.subList(from, to)));
    }

    private static boolean mayRead(String docClassId, String username) {
        try {
            return com.talrarex.util.Authorization.checkRight(com.talrarex.database.authorization.RightTreeBuilder.builder().system()
                    .archive().docClasses().custom(docClassId).read().build(), username, false, false) >= 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the rights of " + username + " to the document class " + docClassId, e);
        }
    }
}

package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DataSourceFactory;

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
                        index.setIndexOrderId((Long) rs.getObject("orderid", Long.class));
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
            PreparedStatement ps = con.prepareStatement(query);
            if (parameter != null) {
                ps.setObject(1, parameter);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DocClassTable dc = new DocClassTable(rs.getString("name"), rs.getString("description"),
                            rs.getString("expiration"), rs.getString("expiration_type"),
                            (Long) rs.getObject("directoryid", Long.class),
                            String.valueOf(rs.getBoolean("encoding")), String.valueOf(rs.getBoolean("compressing")));
                    dc.setId(rs.getLong("id"));
                    dc.setDocClassIndexPath(rs.getString("index_path"));
                    dc.setDocClassIndex(String.valueOf(rs.getBoolean("indexing")));
                    dc.setCipherAlgorithm(rs.getString("cipher_algorithm"));
                    dc.setKeyLength((Long) rs.getObject("key_length", Long.class));
                    result.add(dc);
                }
            }
            ps.close();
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

    /** Stores a new delegation; its id, or -1 when it could not be stored. */
    public long addUsersDelegation(final UserDelegationsTable delegation) {
        try {
            return inTransaction(session -> (Long) session.save(delegation));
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
}

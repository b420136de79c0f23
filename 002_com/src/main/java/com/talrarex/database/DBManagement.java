package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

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
    public static Connection ConnectToDB() throws SQLException {
        return DataSourceFactory.getDataSource().getConnection();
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
    public DocClassTable getDocClass(String docClassId) {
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

    private ArrayList<DocClassTable> readDocClasses(String query, Object parameter) {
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
}

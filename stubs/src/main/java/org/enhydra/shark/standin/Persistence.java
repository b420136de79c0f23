// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import com.lutris.appserver.server.sql.DBTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the Shark workflow engine stand-in: keeps the engine's state in the program's database
 * when one is configured (the tables of sql/10-shark.sql). A process changed under a transaction is
 * written when that transaction commits (on its connection), one changed with no transaction at
 * once: its definition (processdefinitions), the process (processes), its activities (activities,
 * with the state ids of activitystates), assignments (assignmentstable), deadlines and variables
 * (processdata). Loaded XPDL packages are kept in xpdls, participant mappings in
 * participantmappings. At start they are all read back. Not kept: the event history before a restart and the arrivals an AND join is
 * waiting for. The engine's memory stays the authority: rows the program writes into these tables
 * itself are overwritten the next time the engine writes that process.
 */
final class Persistence {

    private static final Logger log = LoggerFactory.getLogger(Persistence.class);

    static final String[] STATES = {ProcessImpl.RUNNING, ProcessImpl.NOT_STARTED, ProcessImpl.SUSPENDED, ProcessImpl.COMPLETED,
            ProcessImpl.TERMINATED, ProcessImpl.ABORTED};

    /** The oid of a process state in processstates. */
    static long processStateOid(String state) {
        for (int i = 0; i < STATES.length; i++) if (STATES[i].equals(state)) return 1000000 + 2 * i;
        throw new IllegalArgumentException("Unknown state " + state);
    }

    /** The oid of an activity state in activitystates (open states below 1000006). */
    static long activityStateOid(String state) {
        return processStateOid(state) + 1;
    }

    static String stateOfOid(long oid) {
        return STATES[(int) ((oid - 1000000) / 2)];
    }

    private final Engine engine;

    Persistence(Engine engine) {
        this.engine = engine;
    }

    boolean enabled() {
        return DODS.getDatabaseManager().hasDatabase();
    }

    // ---- writing ----

    /** Writes the process when t commits (t with a DODS transaction), else at once. */
    void save(Object t, ProcessImpl p) {
        if (!enabled()) return;
        DBTransaction db = Engine.dbOf(t);
        if (db != null) {
            db.addCommitAction("process:" + p.key, c -> write(c, p));
            return;
        }
        try (Connection c = DODS.getDatabaseManager().openConnection()) {
            c.setAutoCommit(false);
            write(c, p);
            c.commit();
        } catch (SQLException e) {
            log.error("Process " + p.key + " could not be written to the database", e);
        }
    }

    void delete(Object t, String procKey) {
        if (!enabled()) return;
        run(t, "delete-process:" + procKey, c -> Store.update(c, "delete from processes where id = ?", procKey));
    }

    void savePackage(Object t, Package p) {
        if (!enabled()) return;
        run(t, "xpdl:" + p.getId() + "#" + p.getInternalVersion(), c -> Store.update(c,
                "insert into xpdls (version, xpdlid, xpdlversion, xpdlcontent, xpdluploadtime) values (0, ?, ?, ?, ?) on conflict (xpdlid, xpdlversion) do nothing",
                p.getId(), p.getInternalVersion(), p.getContent(), System.currentTimeMillis()));
    }

    void deletePackage(Object t, String pkgId, String version) {
        if (!enabled()) return;
        run(t, "delete-xpdl:" + pkgId + "#" + version, c -> {
            if (version == null) Store.update(c, "delete from xpdls where xpdlid = ?", pkgId);
            else Store.update(c, "delete from xpdls where xpdlid = ? and xpdlversion = ?", pkgId, version);
        });
    }

    void saveMapping(Object t, ParticipantMapImpl m) {
        if (!enabled()) return;
        run(t, "mapping+" + System.identityHashCode(m), c -> Store.update(c, "insert into participantmappings (version, packageid, "
                + "processdefinitionid, participantid, username, isgroupuser) values (0, ?, ?, ?, ?, ?)",
                m.getPackageId(), m.getProcessDefinitionId(), m.getParticipantId(), m.getUsername(), m.getIsGroupUser()));
    }

    void deleteMapping(Object t, ParticipantMapImpl m) {
        if (!enabled()) return;
        run(t, "mapping-" + System.identityHashCode(m), c -> Store.update(c, "delete from participantmappings where packageid = ? "
                + "and coalesce(processdefinitionid, '') = coalesce(?, '') and participantid = ? and username = ? and isgroupuser = ?",
                m.getPackageId(), m.getProcessDefinitionId(), m.getParticipantId(), m.getUsername(), m.getIsGroupUser()));
    }

    private interface Sql {
        void run(Connection c) throws SQLException;
    }

    private void run(Object t, String key, Sql sql) {
        DBTransaction db = Engine.dbOf(t);
        if (db != null) {
            db.addCommitAction(key, sql::run);
            return;
        }
        try (Connection c = DODS.getDatabaseManager().openConnection()) {
            sql.run(c);
        } catch (SQLException e) {
            log.error("The engine could not write to the database (" + key + ")", e);
        }
    }

    private static Long queryLong(Connection c, String q, Object... args) throws SQLException {
        try (PreparedStatement ps = Store.prepare(c, q, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? (Long) rs.getLong(1) : null;
        }
    }

    private static long definitionOid(Connection c, ProcessImpl p) throws SQLException {
        String name = p.getMgrName();
        Long oid = queryLong(c, "select oid from processdefinitions where name = ?", name);
        if (oid != null) return oid;
        return queryLong(c, "insert into processdefinitions (version, name, packageid, processdefinitionid, processdefinitionname, "
                + "processdefinitioncreated, processdefinitionversion, state) values (0, ?, ?, ?, ?, ?, ?, 0) returning oid",
                name, p.pkg.getId(), p.def.getId(), p.def.getName(), System.currentTimeMillis(), p.pkg.getInternalVersion());
    }

    private static Long resourceOid(Connection c, Map<String, Long> cache, String username) throws SQLException {
        if (username == null) return null;
        Long oid = cache.get(username);
        if (oid != null) return oid;
        oid = queryLong(c, "select oid from resourcestable where username = ?", username);
        if (oid == null) oid = queryLong(c, "insert into resourcestable (version, username, name) values (0, ?, ?) returning oid", username, username);
        cache.put(username, oid);
        return oid;
    }

    static byte[] serialize(Object v) {
        if (!(v instanceof Serializable)) return null;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(v);
            out.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static Object deserialize(byte[] b) {
        if (b == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (Exception e) {
            log.warn("A stored process variable cannot be read: " + e);
            return null;
        }
    }

    private static String text(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v);
        return s.length() > 4000 ? s.substring(0, 4000) : s;
    }

    private void write(Connection c, ProcessImpl p) throws SQLException {
        synchronized (engine) {
            if (engine.process(p.key) == null) {
                Store.update(c, "delete from processes where id = ?", p.key);
                return;
            }
            applyAssignmentRows(p, readAssignmentRows(c, java.util.Collections.singletonList(p.key)).get(p.key));
            Map<String, Long> resources = new HashMap<String, Long>();
            long def = definitionOid(c, p);
            long started = 0;
            for (EventAuditImpl e : p.history) if (e.activityKey == null && ProcessImpl.NOT_STARTED.equals(e.oldState)) started = e.time;
            ActivityImpl parent = p.parentActivity;
            long procOid = queryLong(c, "insert into processes (version, id, processdefinition, pdefname, activityrequesterid, "
                    + "activityrequesterprocessid, resourcerequesterid, state, priority, name, created, started, laststatetime, description) "
                    + "values (0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) on conflict (id) do update set version = processes.version + 1, "
                    + "processdefinition = excluded.processdefinition, pdefname = excluded.pdefname, "
                    + "state = excluded.state, priority = excluded.priority, name = excluded.name, started = excluded.started, "
                    + "laststatetime = excluded.laststatetime, description = excluded.description returning oid",
                    p.key, def, p.getMgrName(), parent == null ? null : parent.key, parent == null ? null : parent.process.key,
                    p.requester, processStateOid(p.state), (int) p.priority, p.name, p.created, started == 0 ? null : (Long) started,
                    p.lastStateTime, p.description);
            List<String> ids = new ArrayList<String>();
            Store.update(c, "delete from assignmentstable where activityprocessid = ?", p.key);
            Store.update(c, "delete from deadlines where process = ?", procOid);
            long cnt = 0;
            Set<String> written = new LinkedHashSet<String>();
            for (ActivityImpl a : p.activities) {
                ids.add(a.key);
                String accepted = null;
                for (AssignmentImpl as : a.assignments) if (as.accepted) accepted = as.username;
                long acceptedTime = 0;
                for (EventAuditImpl e : p.history) if (a.key.equals(e.activityKey) && ProcessImpl.RUNNING.equals(e.newState)) acceptedTime = e.time;
                // one that closed without running (a route activity, or one closed before anyone accepted it) starts as it closes
                if (acceptedTime == 0 && a.state.startsWith("closed")) acceptedTime = a.lastStateTime;
                String sub = a.subProcesses.isEmpty() ? null : a.subProcesses.get(a.subProcesses.size() - 1);
                long actOid = queryLong(c, "insert into activities (version, id, activitydefinitionid, process, theresource, pdefname, "
                        + "processid, resourceid, state, performer, isperformerasynchronous, priority, name, activated, accepted, laststatetime, description) "
                        + "values (0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) on conflict (id) do update set version = activities.version + 1, "
                        + "pdefname = excluded.pdefname, theresource = excluded.theresource, resourceid = excluded.resourceid, state = excluded.state, performer = excluded.performer, "
                        + "accepted = excluded.accepted, laststatetime = excluded.laststatetime returning oid",
                        a.key, a.def.getId(), procOid, resourceOid(c, resources, accepted), p.getMgrName(), p.key, accepted,
                        activityStateOid(a.state), sub, a.def.getSubFlow() != null && "ASYNCHR".equals(a.def.getSubFlow().getExecution()),
                        (int) p.priority, a.name(), a.created, acceptedTime == 0 ? null : (Long) acceptedTime, a.lastStateTime, a.def.getDescription());
                // as in the engine, a closed activity keeps who accepted it (resourceid) but no assignments
                for (AssignmentImpl as : a.state.startsWith("open") ? a.assignments : new ArrayList<AssignmentImpl>()) {
                    Store.update(c, "insert into assignmentstable (version, activity, theresource, activityid, activityprocessid, "
                            + "activityprocessdefname, resourceid, isaccepted, isvalid, cnt) values (0, ?, ?, ?, ?, ?, ?, ?, 1, ?)",
                            actOid, resourceOid(c, resources, as.username), a.key, p.key, p.getMgrName(), as.username, as.accepted ? 1 : 0, ++cnt);
                    written.add(a.key + "\u0000" + as.username);
                }
                if (a.state.startsWith("open")) {
                    for (DeadlineInfo d : Admin.deadlines(a)) {
                        Store.update(c, "insert into deadlines (version, process, activity, cnt, timelimit, exceptionname, issynchronous, isexecuted) "
                                + "values (0, ?, ?, ?, ?, ?, ?, ?)", procOid, actOid, ++cnt, d.timeLimit, d.exceptionName, d.isSynchronous, d.isExecuted);
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("delete from activities where process = ? and not (id = any (?))")) {
                ps.setLong(1, procOid);
                ps.setArray(2, c.createArrayOf("varchar", ids.toArray()));
                ps.executeUpdate();
            }
            p.writtenAssignments = written;
            Store.update(c, "delete from processdata where process = ?", procOid);
            int ord = 0;
            for (Map.Entry<String, Object> e : p.context.entrySet()) {
                Store.update(c, "insert into processdata (version, process, variabledefinitionid, variablevalue, variablevaluevchar, ordno) "
                        + "values (0, ?, ?, ?, ?, ?)", procOid, e.getKey(), serialize(e.getValue()), text(e.getValue()), ord++);
            }
        }
    }

    // ---- assignments the program changed in assignmentstable itself ----

    /** activity key + NUL + user -> accepted, by process key. */
    private static Map<String, Map<String, Boolean>> readAssignmentRows(Connection c, List<String> procKeys) throws SQLException {
        Map<String, Map<String, Boolean>> res = new HashMap<String, Map<String, Boolean>>();
        for (String k : procKeys) res.put(k, new java.util.LinkedHashMap<String, Boolean>());
        try (PreparedStatement ps = c.prepareStatement("select activityprocessid, activityid, resourceid, isaccepted from assignmentstable "
                + "where activityprocessid = any (?) order by cnt")) {
            ps.setArray(1, c.createArrayOf("varchar", procKeys.toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Boolean> m = res.get(rs.getString(1));
                    if (m != null) m.put(rs.getString(2) + "\u0000" + rs.getString(3), rs.getInt(4) != 0);
                }
            }
        }
        return res;
    }

    /**
     * Takes into the process the assignment rows that appeared in the database since the engine
     * last wrote it, and drops the ones that disappeared.
     */
    private void applyAssignmentRows(ProcessImpl p, Map<String, Boolean> rows) {
        if (p.writtenAssignments == null || rows == null) return;
        for (Map.Entry<String, Boolean> r : rows.entrySet()) {
            if (p.writtenAssignments.contains(r.getKey())) continue;
            String[] k = r.getKey().split("\u0000", 2);
            ActivityImpl a = p.activity(k[0]);
            if (a == null || !a.state.startsWith("open")) continue;
            a.addAssignment(k[1]).accepted = r.getValue();
        }
        for (String w : p.writtenAssignments) {
            if (rows.containsKey(w)) continue;
            String[] k = w.split("\u0000", 2);
            ActivityImpl a = p.activity(k[0]);
            if (a != null) a.assignments.removeIf(as -> as.username.equals(k[1]));
        }
        p.writtenAssignments = new LinkedHashSet<String>(rows.keySet());
    }

    /** Brings the assignments of the processes up to the rows of assignmentstable (see applyAssignmentRows). */
    void syncAssignments(Object t, List<ProcessImpl> processes) {
        if (!enabled()) return;
        List<String> keys = new ArrayList<String>();
        for (ProcessImpl p : processes) if (p.writtenAssignments != null && p.state.startsWith("open")) keys.add(p.key);
        if (keys.isEmpty()) return;
        try {
            Map<String, Map<String, Boolean>> rows = engine.store.withConnection(t, c -> readAssignmentRows(c, keys));
            synchronized (engine) {
                for (ProcessImpl p : processes) applyAssignmentRows(p, rows.get(p.key));
            }
        } catch (SQLException e) {
            log.warn("Assignments could not be read from the database: " + e.getMessage());
        }
    }

    // ---- reading back at start ----

    /** Reads the stored packages and processes into the engine. */
    void load() {
        if (!enabled()) return;
        try (Connection c = DODS.getDatabaseManager().openConnection()) {
            try (PreparedStatement ps = c.prepareStatement("select xpdlid, xpdlversion, xpdlcontent from xpdls order by xpdlid, oid");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        engine.restorePackage(rs.getBytes(3), rs.getString(2));
                    } catch (Exception e) {
                        log.error("Stored XPDL package " + rs.getString(1) + " " + rs.getString(2) + " cannot be read", e);
                    }
                }
            }
            loadProcesses(c);
            try (PreparedStatement ps = c.prepareStatement("select packageid, processdefinitionid, participantid, username, isgroupuser "
                    + "from participantmappings order by oid"); ResultSet rs = ps.executeQuery()) {
                List<ParticipantMapImpl> maps = new ArrayList<ParticipantMapImpl>();
                while (rs.next()) {
                    ParticipantMapImpl m = new ParticipantMapImpl();
                    m.setPackageId(rs.getString(1));
                    m.setProcessDefinitionId(rs.getString(2));
                    m.setParticipantId(rs.getString(3));
                    m.setUsername(rs.getString(4));
                    m.setIsGroupUser(rs.getBoolean(5));
                    maps.add(m);
                }
                synchronized (engine) {
                    engine.participantMaps.clear();
                    engine.participantMaps.addAll(maps);
                }
            }
        } catch (SQLException e) {
            log.error("The engine's state could not be read from the database", e);
        }
    }

    private void loadProcesses(Connection c) throws SQLException {
        Map<String, ProcessImpl> byKey = new HashMap<String, ProcessImpl>();
        Map<Long, ProcessImpl> byOid = new HashMap<Long, ProcessImpl>();
        Map<ProcessImpl, String[]> parents = new HashMap<ProcessImpl, String[]>();
        long maxId = 0;
        try (PreparedStatement ps = c.prepareStatement("select p.oid, p.id, pd.name, p.resourcerequesterid, p.state, p.priority, p.name, "
                + "p.created, p.laststatetime, p.description, p.activityrequesterid, p.activityrequesterprocessid "
                + "from processes p join processdefinitions pd on pd.oid = p.processdefinition order by p.oid");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String key = rs.getString(2);
                WorkflowProcess wp;
                try {
                    wp = engine.definition(rs.getString(3));
                } catch (Exception e) {
                    log.warn("Process " + key + " is not read back: " + e.getMessage());
                    continue;
                }
                ProcessImpl p = new ProcessImpl(engine, key, wp, rs.getString(4), null);
                p.history.clear();
                p.state = stateOfOid(rs.getLong(5));
                p.priority = (short) rs.getInt(6);
                p.name = rs.getString(7);
                p.created = rs.getLong(8);
                p.lastStateTime = rs.getLong(9);
                p.description = rs.getString(10);
                if (rs.getString(11) != null) parents.put(p, new String[] {rs.getString(12), rs.getString(11)});
                byKey.put(key, p);
                byOid.put(rs.getLong(1), p);
                maxId = Math.max(maxId, numericPrefix(key));
            }
        }
        try (PreparedStatement ps = c.prepareStatement("select process, id, activitydefinitionid, state, activated, laststatetime, performer "
                + "from activities order by oid"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ProcessImpl p = byOid.get(rs.getLong(1));
                Activity def = p == null ? null : p.def.getActivity(rs.getString(3));
                if (def == null) continue;
                ActivityImpl a = new ActivityImpl(p, rs.getString(2), def);
                a.state = Persistence.stateOfOid(rs.getLong(4) - 1);
                a.created = rs.getLong(5);
                a.lastStateTime = rs.getLong(6);
                if (rs.getString(7) != null) a.subProcesses.add(rs.getString(7));
                p.activities.add(a);
                maxId = Math.max(maxId, numericPrefix(a.key));
            }
        }
        try (PreparedStatement ps = c.prepareStatement("select activityprocessid, activityid, resourceid, isaccepted from assignmentstable order by cnt");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ProcessImpl p = byKey.get(rs.getString(1));
                ActivityImpl a = p == null ? null : p.activity(rs.getString(2));
                if (a == null) continue;
                AssignmentImpl as = new AssignmentImpl(a, rs.getString(3));
                as.accepted = rs.getInt(4) != 0;
                a.assignments.add(as);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("select process, variabledefinitionid, variablevalue, variablevaluevchar from processdata order by process, ordno");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ProcessImpl p = byOid.get(rs.getLong(1));
                if (p == null) continue;
                byte[] b = rs.getBytes(3);
                p.context.put(rs.getString(2), b != null ? deserialize(b) : rs.getString(4));
            }
        }
        for (ProcessImpl p : byKey.values()) {
            p.writtenAssignments = new LinkedHashSet<String>();
            for (ActivityImpl a : p.activities) for (AssignmentImpl as : a.assignments) p.writtenAssignments.add(a.key + "\u0000" + as.username);
        }
        for (Map.Entry<ProcessImpl, String[]> e : parents.entrySet()) {
            ProcessImpl parent = byKey.get(e.getValue()[0]);
            if (parent != null) e.getKey().parentActivity = parent.activity(e.getValue()[1]);
        }
        engine.restoreProcesses(new ArrayList<ProcessImpl>(byKey.values()), maxId);
        log.info("{} processes read back from the database", byKey.size());
    }

    private static long numericPrefix(String key) {
        int i = key.indexOf('_');
        try {
            return Long.parseLong(i < 0 ? key : key.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

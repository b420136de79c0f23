// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import com.lutris.appserver.server.sql.DBTransaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.processlocking.SimpleLockMaster;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Part of the Shark workflow engine stand-in: the engine state of one JVM — the loaded XPDL
 * packages and their versions, the process instances with their activities, assignments and
 * history, the resources (users), users and groups, and participant mappings — held in memory.
 * With a database in the properties (DatabaseManager.DB.sharkdb.Connection.Url/User/Password)
 * users and groups live in the program's tables, and packages, processes and participant mappings
 * are also written to the engine's tables and read back at start (Persistence).
 * A change made under a transaction is undone by its rollback, and the process it changes is
 * locked for that transaction until it commits, rolls back or is released (calls with no
 * transaction apply at once).
 */
public class Engine implements CallbackUtilities {

    private static final Logger log = LoggerFactory.getLogger(Engine.class);

    /** The prefix of the JDBC settings of the engine's database (as the DODS database manager names them). */
    public static final String DB_PREFIX = "DatabaseManager.DB.sharkdb.";

    final Properties properties;
    final AtomicLong ids = new AtomicLong(100);
    final Map<String, List<Package>> packages = new LinkedHashMap<String, List<Package>>();
    /**
     * Process instances live in this map and survive a restart only when a database is configured
     * and Persistence reads them back, whereas Shark keeps every process instance in its database.
     */
    final Map<String, ProcessImpl> processes = new LinkedHashMap<String, ProcessImpl>();
    final Map<String, ResourceImpl> resources = new LinkedHashMap<String, ResourceImpl>();
    final Store store = new Store();
    final Persistence persistence = new Persistence(this);
    final UserGroups userGroups;
    final List<ParticipantMapImpl> participantMaps = new ArrayList<ParticipantMapImpl>();
    final SimpleLockMaster lockMaster;
    final AssignmentManager assignmentManager;
    final long lockTimeout;
    final String engineName;

    public Engine(Properties properties) {
        this.properties = properties;
        this.engineName = properties.getProperty("enginename", "Shark");
        String url = properties.getProperty(DB_PREFIX + "Connection.Url");
        if (url != null && !url.trim().isEmpty()) {
            String driver = properties.getProperty(DB_PREFIX + "JdbcDriver", "org.postgresql.Driver").trim();
            try {
                // registers the driver with DriverManager also when it came with the web application
                Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                log.warn("JDBC driver " + driver + " is not on the class path");
            }
            DODS.getDatabaseManager().configure(url.trim(), properties.getProperty(DB_PREFIX + "Connection.User", ""),
                    properties.getProperty(DB_PREFIX + "Connection.Password", ""));
            this.userGroups = new JdbcUserGroups(store);
        } else {
            DODS.getDatabaseManager().configure(null, null, null);
            this.userGroups = new MemoryUserGroups();
        }
        this.lockTimeout = Long.parseLong(properties.getProperty("SimpleLockMaster.Timeout", "15000").trim());
        this.lockMaster = newInstance(properties.getProperty("LockMasterClassName"), SimpleLockMaster.class, new SimpleLockMaster());
        AssignmentManager am = newInstance(properties.getProperty("AssignmentManagerClassName"), AssignmentManager.class, null);
        if (am != null) {
            try {
                am.configure(this);
            } catch (Throwable e) {
                log.error("Assignment manager " + am.getClass().getName() + " could not be configured; the default assignment is used", e);
                am = null;
            }
        }
        this.assignmentManager = am;
    }

    static <T> T newInstance(String className, Class<T> type, T fallback) {
        if (className == null || className.trim().isEmpty()) return fallback;
        try {
            Class<?> c = Class.forName(className.trim().replace("\"", ""), true, Thread.currentThread().getContextClassLoader());
            return type.cast(c.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            log.warn("Class " + className + " (" + type.getSimpleName() + ") cannot be made: " + e);
            return fallback;
        }
    }

    // ---- CallbackUtilities ----

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public Properties getProperties() {
        return properties;
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    // ---- transactions: undo and locks ----

    static DBTransaction dbOf(Object t) {
        if (t instanceof SharkDODSTransaction) return ((SharkDODSTransaction) t).getDODSTransaction();
        if (t instanceof SharkDODSUserTransaction) return ((SharkDODSUserTransaction) t).getDODSTransaction();
        return null;
    }

    /** Before a change of the process under t: lock it for t and record how to undo the change. */
    void touch(SharkTransaction t, ProcessImpl p) throws BaseException {
        DBTransaction db = dbOf(t);
        // With no DODS transaction behind t, including a null t, the process is neither locked nor
        // given an undo action, so such a change applies at once and cannot be rolled back; Shark
        // instead runs a call with no transaction in a transaction of its own.
        if (db == null) return;
        try {
            if (!lockMaster.lock(t, p.key, lockTimeout)) {
                throw new BaseException("Process " + p.key + " is locked by another transaction");
            }
        } catch (RootException e) {
            throw new BaseException("Cannot lock process " + p.key, e);
        }
        db.addRollbackAction(p.snapshot());
        persistence.save(t, p);
    }

    /** After a change made with no transaction: the process (and the processes it is linked to) are written at once. */
    void saved(SharkTransaction t, ProcessImpl p) {
        if (dbOf(t) != null || !persistence.enabled()) return;
        Set<ProcessImpl> linked = new LinkedHashSet<ProcessImpl>();
        synchronized (this) {
            linked.add(p);
            if (p.parentActivity != null) linked.add(p.parentActivity.process);
            for (ActivityImpl a : p.activities) for (String k : a.subProcesses) if (processes.containsKey(k)) linked.add(processes.get(k));
        }
        for (ProcessImpl x : linked) persistence.save(null, x);
    }

    /** Records how to undo a change of the participant mappings under t. */
    void touchMappings(Object t) {
        DBTransaction db = dbOf(t);
        if (db == null) return;
        final List<ParticipantMapImpl> maps;
        synchronized (this) {
            maps = new ArrayList<ParticipantMapImpl>(participantMaps);
        }
        db.addRollbackAction(() -> {
            synchronized (Engine.this) {
                participantMaps.clear();
                participantMaps.addAll(maps);
            }
        });
    }

    void onRollback(SharkTransaction t, Runnable r) {
        DBTransaction db = dbOf(t);
        if (db != null) db.addRollbackAction(r);
    }

    public void releaseLocks(SharkTransaction t) {
        try {
            lockMaster.unlock(t);
        } catch (RootException e) {
            log.warn("Cannot release the locks of a transaction", e);
        }
    }

    /** Reads again what the program may change in the engine's tables itself (the assignment rows). */
    public void refreshFromDatabase(SharkTransaction t) {
        persistence.syncAssignments(t, allProcesses());
    }

    public void unlockAll() {
        lockMaster.unlockAll();
    }

    // ---- packages ----

    public static Package parse(byte[] xpdl) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document d = b.parse(new ByteArrayInputStream(xpdl));
        Package p = new Package(d.getDocumentElement());
        p.setContent(xpdl);
        return p;
    }

    /** Loads a new version of the package the XPDL holds; returns the package id. */
    public synchronized String loadPackage(byte[] xpdl) throws Exception {
        Package p = parse(xpdl);
        if (p.getId().isEmpty()) throw new IllegalArgumentException("The XPDL package has no Id");
        List<Package> versions = packages.get(p.getId());
        if (versions == null) packages.put(p.getId(), versions = new ArrayList<Package>());
        int next = 1;
        for (Package old : versions) next = Math.max(next, Integer.parseInt(old.getInternalVersion()) + 1);
        p.setInternalVersion(String.valueOf(next));
        p.setReadOnly(true);
        versions.add(p);
        log.info("XPDL package {} version {} loaded ({} processes)", p.getId(), p.getInternalVersion(), p.getWorkflowProcesses().size());
        return p.getId();
    }

    /** Reads an XPDL from "classpath:path", an absolute file, or a file relative to EnginePackageRepositoryFolder. */
    public byte[] readXpdl(String location) throws Exception {
        String loc = location.trim();
        if (loc.startsWith("classpath:")) {
            String res = loc.substring("classpath:".length());
            if (res.startsWith("/")) res = res.substring(1);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Engine.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream(res)) {
                if (in == null) throw new java.io.FileNotFoundException("No resource " + res + " on the class path");
                return in.readAllBytes();
            }
        }
        File f = new File(loc);
        if (!f.isAbsolute()) f = new File(repositoryFolder(), loc);
        return Files.readAllBytes(f.toPath());
    }

    public File repositoryFolder() {
        String dir = properties.getProperty("EnginePackageRepositoryFolder");
        if (dir == null) {
            String root = properties.getProperty("RootDirectoryPath", System.getProperty("user.dir"));
            return new File(root, "repository/external");
        }
        return new File(dir.replace("\"", "").trim());
    }

    /** Loads the packages of the property PackagesToLoad (comma separated; default the shipped sample package). */
    public void loadConfiguredPackages() {
        persistence.load();
        String list = properties.getProperty("PackagesToLoad", "classpath:xpdl/sample.xpdl");
        for (String loc : list.split(",")) {
            if (loc.trim().isEmpty()) continue;
            try {
                byte[] content = readXpdl(loc);
                Package newest = getPackage(parse(content).getId(), null);
                if (newest != null && java.util.Arrays.equals(newest.getContent(), content)) continue;
                String id = loadPackage(content);
                persistence.savePackage(null, getPackage(id, null));
            } catch (Exception e) {
                log.error("XPDL package " + loc + " could not be loaded", e);
            }
        }
    }

    /** Puts a stored package version back (at start). */
    synchronized void restorePackage(byte[] xpdl, String version) throws Exception {
        Package p = parse(xpdl);
        p.setInternalVersion(version);
        p.setReadOnly(true);
        List<Package> versions = packages.get(p.getId());
        if (versions == null) packages.put(p.getId(), versions = new ArrayList<Package>());
        versions.add(p);
        versions.sort((a, b) -> Integer.compare(Integer.parseInt(a.getInternalVersion()), Integer.parseInt(b.getInternalVersion())));
    }

    /** Puts stored processes back (at start). */
    synchronized void restoreProcesses(List<ProcessImpl> list, long maxId) {
        for (ProcessImpl p : list) processes.put(p.key, p);
        if (ids.get() < maxId) ids.set(maxId);
    }

    public synchronized Package getPackage(String pkgId, String version) {
        List<Package> versions = packages.get(pkgId);
        if (versions == null || versions.isEmpty()) return null;
        if (version == null) return versions.get(versions.size() - 1);
        for (Package p : versions) if (p.getInternalVersion().equals(version)) return p;
        return null;
    }

    public synchronized List<String> packageVersions(String pkgId) {
        List<String> res = new ArrayList<String>();
        List<Package> versions = packages.get(pkgId);
        if (versions != null) for (Package p : versions) res.add(p.getInternalVersion());
        return res;
    }

    public synchronized void closePackage(String pkgId, String version) {
        List<Package> versions = packages.get(pkgId);
        if (versions == null) return;
        versions.removeIf(p -> version == null || p.getInternalVersion().equals(version));
        if (versions.isEmpty()) packages.remove(pkgId);
    }

    public synchronized boolean hasOpenProcesses(String pkgId, String version) {
        for (ProcessImpl p : processes.values()) {
            if (p.pkg.getId().equals(pkgId) && (version == null || p.pkg.getInternalVersion().equals(version)) && p.state.startsWith("open")) return true;
        }
        return false;
    }

    public XMLInterface xmlInterface() {
        return new XMLInterface() {
            public List<String> getAllPackageVersions(String pkgId) {
                return new ArrayList<String>(packageVersions(pkgId));
            }

            public Package getPackageById(String pkgId) {
                return getPackage(pkgId, null);
            }

            public Package getPackageByIdAndVersion(String pkgId, String version) {
                return getPackage(pkgId, version);
            }

            public Collection<Package> getAllPackages() {
                List<Package> res = new ArrayList<Package>();
                synchronized (Engine.this) {
                    for (List<Package> v : packages.values()) res.add(v.get(v.size() - 1));
                }
                return res;
            }

            public Package parseDocument(byte[] xpdl) throws Exception {
                return parse(xpdl);
            }
        };
    }

    // ---- process managers ----

    public static String mgrName(Package p, WorkflowProcess wp) {
        return p.getId() + "#" + p.getInternalVersion() + "#" + wp.getId();
    }

    /** The process definition a manager name (pkgId#version#procDefId) stands for. */
    public WorkflowProcess definition(String mgrName) throws BaseException {
        String[] parts = mgrName.split("#");
        if (parts.length != 3) throw new BaseException("Not a process manager name: " + mgrName);
        Package p = getPackage(parts[0], parts[1]);
        WorkflowProcess wp = p == null ? null : p.getWorkflowProcess(parts[2]);
        if (wp == null) throw new BaseException("No process definition " + mgrName);
        return wp;
    }

    // ---- processes ----

    public synchronized ProcessImpl process(String key) {
        return processes.get(key);
    }

    public ProcessImpl requireProcess(String key) throws BaseException {
        ProcessImpl p = process(key);
        if (p == null) throw new BaseException("No process " + key);
        return p;
    }

    public ActivityImpl requireActivity(String procKey, String actKey) throws BaseException {
        ActivityImpl a = requireProcess(procKey).activity(actKey);
        if (a == null) throw new BaseException("No activity " + actKey + " in process " + procKey);
        return a;
    }

    /** Creates a process instance of the newest version of the package's process definition. */
    public ProcessImpl createProcess(SharkTransaction t, String pkgId, String pDefId, String requester, ActivityImpl parentActivity) throws BaseException {
        Package p = getPackage(pkgId, null);
        if (p == null) throw new BaseException("No package " + pkgId + " is loaded");
        WorkflowProcess wp = p.getWorkflowProcess(pDefId);
        if (wp == null) throw new BaseException("Package " + pkgId + " has no process " + pDefId);
        return createProcess(t, wp, requester, parentActivity);
    }

    public ProcessImpl createProcess(SharkTransaction t, WorkflowProcess wp, String requester, ActivityImpl parentActivity) {
        final ProcessImpl proc;
        synchronized (this) {
            String key = ids.incrementAndGet() + "_" + wp.getPackage().getId() + "_" + wp.getId();
            proc = new ProcessImpl(this, key, wp, requester, parentActivity);
            processes.put(key, proc);
        }
        onRollback(t, () -> {
            synchronized (Engine.this) {
                processes.remove(proc.key);
            }
        });
        persistence.save(t, proc);
        return proc;
    }

    /**
     * Moves a process to the process definition of the same id in another version of its package:
     * its state, variables and activities stay, each activity bound to the activity of the same id
     * there; variables that only the new version defines get their initial values. Fails (and
     * changes nothing) when that version, the definition or one of the process's activities is
     * missing there. Under t the move is undone by a rollback.
     */
    public void moveProcess(SharkTransaction t, String key, String version) throws BaseException {
        ProcessImpl p = requireProcess(key);
        Package target = getPackage(p.pkg.getId(), version);
        if (target == null) throw new BaseException("No version " + version + " of package " + p.pkg.getId());
        WorkflowProcess wp = target.getWorkflowProcess(p.def.getId());
        if (wp == null) throw new BaseException("Version " + version + " of package " + p.pkg.getId() + " has no process " + p.def.getId());
        Map<ActivityImpl, Activity> defs = new LinkedHashMap<ActivityImpl, Activity>();
        for (ActivityImpl a : p.activities) {
            Activity d = wp.getActivity(a.def.getId());
            if (d == null) throw new BaseException("Process " + wp.getId() + " of version " + version + " has no activity " + a.def.getId());
            defs.put(a, d);
        }
        touch(t, p);
        final WorkflowProcess oldDef = p.def;
        final Package oldPkg = p.pkg;
        final Map<ActivityImpl, Activity> oldDefs = new LinkedHashMap<ActivityImpl, Activity>();
        synchronized (this) {
            for (Map.Entry<ActivityImpl, Activity> e : defs.entrySet()) {
                oldDefs.put(e.getKey(), e.getKey().def);
                e.getKey().def = e.getValue();
            }
            p.def = wp;
            p.pkg = target;
            for (Map.Entry<String, XMLCollectionElement> e : wp.getAllVariables().entrySet()) {
                if (!p.context.containsKey(e.getKey()) && e.getValue() instanceof DataField) {
                    DataField df = (DataField) e.getValue();
                    p.context.put(e.getKey(), ProcessImpl.initialValue(df.getDataType().getJavaType(), df.getInitialValue()));
                }
            }
        }
        onRollback(t, () -> {
            synchronized (Engine.this) {
                p.def = oldDef;
                p.pkg = oldPkg;
                for (Map.Entry<ActivityImpl, Activity> e : oldDefs.entrySet()) e.getKey().def = e.getValue();
            }
        });
        saved(t, p);
    }

    public synchronized void deleteProcess(String key) throws BaseException {
        ProcessImpl p = processes.get(key);
        if (p == null) return;
        if (p.state.startsWith("open")) throw new BaseException("Process " + key + " is not closed");
        processes.remove(key);
    }

    public synchronized List<ProcessImpl> allProcesses() {
        return new ArrayList<ProcessImpl>(processes.values());
    }

    // ---- resources ----

    public synchronized ResourceImpl resource(String username, boolean create) {
        ResourceImpl r = resources.get(username);
        if (r == null && create) resources.put(username, r = new ResourceImpl(this, username));
        return r;
    }

    /** The open assignments of the user, over all processes. */
    public List<AssignmentImpl> assignmentsOf(String username) {
        persistence.syncAssignments(null, allProcesses());
        synchronized (this) {
            return assignmentsOfUser(username);
        }
    }

    private List<AssignmentImpl> assignmentsOfUser(String username) {
        List<AssignmentImpl> res = new ArrayList<AssignmentImpl>();
        for (ProcessImpl p : processes.values()) {
            for (ActivityImpl a : p.activities) {
                if (!a.state.startsWith("open")) continue;
                for (AssignmentImpl as : a.assignments) if (as.username.equals(username)) res.add(as);
            }
        }
        return res;
    }

    // ---- participants ----

    /** The users the participant stands for: its mappings (a group mapping gives the group's users), else a group or user of that name. */
    public synchronized List<String> usersOfParticipant(String pkgId, String pDefId, String participantId) {
        Set<String> res = new LinkedHashSet<String>();
        for (ParticipantMapImpl m : participantMaps) {
            if (!m.getParticipantId().equals(participantId) || !m.getPackageId().equals(pkgId)) continue;
            if (m.getProcessDefinitionId() != null && pDefId != null
                    && !m.getProcessDefinitionId().equals(pDefId)) continue;
            if (m.getIsGroupUser()) res.addAll(userGroups.usersOf(null, m.getUsername()));
            else res.add(m.getUsername());
        }
        if (res.isEmpty()) {
            if (userGroups.groupExists(null, participantId)) res.addAll(userGroups.usersOf(null, participantId));
            else if (userGroups.userExists(null, participantId)) res.add(participantId);
        }
        return new ArrayList<String>(res);
    }

    public List<ParticipantMapImpl> mappings() {
        synchronized (this) {
            return new ArrayList<ParticipantMapImpl>(participantMaps);
        }
    }

    public static <T> List<T> first(List<T> l, int max) {
        return max <= 0 || max >= l.size() ? l : l.subList(0, max);
    }
}

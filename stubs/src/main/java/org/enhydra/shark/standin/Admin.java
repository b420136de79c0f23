// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.common.DeadlineInfo;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Deadline;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Part of the Shark workflow engine stand-in: the client services (connection, execution,
 * package, user/group, participant mapping and deadline administration, misc) over the Engine.
 */
public final class Admin {

    private Admin() {
    }

    public static AdminInterface adminInterface(final Engine e) {
        return new AdminInterface() {
            public ExecutionAdministration getExecutionAdministration() {
                return new Execution(e);
            }

            public AdminMisc getAdminMisc() {
                return new Misc(e);
            }

            public PackageAdministration getPackageAdministration() {
                return new Packages(e);
            }

            public ParticipantMappingAdministration getParticipantMappingAdministration() {
                return new Mappings(e);
            }

            public UserGroupAdministration getUserGroupAdministration() {
                return new Users(e);
            }

            public DeadlineAdministration getDeadlineAdministration() {
                return new Deadlines(e);
            }
        };
    }

    static BaseException wrap(RuntimeException ex) {
        return new BaseException(ex.getMessage(), ex);
    }

    // ---- connection ----

    public static final class Connection implements SharkConnection {
        final Engine e;
        String user;

        public Connection(Engine e) {
            this.e = e;
        }

        public void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
            connect(null, userId, password, engineName, scope);
        }

        /** Any user name connects (the engine has no authentication manager); validateUser checks passwords. */
        public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
            if (userId == null || userId.trim().isEmpty()) throw new ConnectFailed("No user name");
            user = userId;
            e.resource(userId, true);
        }

        public void disconnect() throws BaseException, NotConnected {
            disconnect(null);
        }

        public void disconnect(SharkTransaction t) throws BaseException, NotConnected {
            need();
            user = null;
        }

        String need() throws NotConnected {
            if (user == null) throw new NotConnected("Not connected");
            return user;
        }

        public WfResource getResourceObject() throws BaseException, NotConnected {
            return e.resource(need(), true);
        }

        public WfResource getResourceObject(SharkTransaction t) throws BaseException, NotConnected {
            return getResourceObject();
        }

        public WfProcess createProcess(String pkgId, String pDefId) throws BaseException, NotConnected {
            return createProcess(null, pkgId, pDefId);
        }

        /** Creates (not starts) a process of the newest package version, requested by the connected user. */
        public WfProcess createProcess(SharkTransaction t, String pkgId, String pDefId) throws BaseException, NotConnected {
            return e.createProcess(t, pkgId, pDefId, need(), null);
        }

        public WfAssignment[] getWorkList() throws BaseException, NotConnected {
            return e.assignmentsOf(need()).toArray(new WfAssignment[0]);
        }

        public WfAssignment[] getWorkList(SharkTransaction t) throws BaseException, NotConnected {
            return getWorkList();
        }
    }

    // ---- execution ----

    static final class Execution implements ExecutionAdministration {
        final Engine e;
        final Connection c;

        Execution(Engine e) {
            this.e = e;
            this.c = new Connection(e);
        }

        public void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
            c.connect(userId, password, engineName, scope);
        }

        public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
            c.connect(t, userId, password, engineName, scope);
        }

        public void disconnect() throws BaseException, NotConnected {
            c.disconnect();
        }

        public void disconnect(SharkTransaction t) throws BaseException, NotConnected {
            c.disconnect(t);
        }

        public WfProcessMgr getProcessMgr(String name) throws BaseException {
            e.definition(name);
            return new ProcessMgrImpl(e, name);
        }

        /**
         * The transaction is ignored by this overload and by the other lookup overloads of
         * Execution, except getAssignment. In Shark, these calls read within the given
         * transaction.
         */
        public WfProcessMgr getProcessMgr(SharkTransaction t, String name) throws BaseException {
            return getProcessMgr(name);
        }

        public WfProcess getProcess(String procId) throws BaseException {
            return e.requireProcess(procId);
        }

        public WfProcess getProcess(SharkTransaction t, String procId) throws BaseException {
            return getProcess(procId);
        }

        public WfActivity getActivity(String procId, String actId) throws BaseException {
            return e.requireActivity(procId, actId);
        }

        public WfActivity getActivity(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivity(procId, actId);
        }

        public WfAssignment getAssignment(String procId, String actId, String username) throws BaseException {
            ActivityImpl a = e.requireActivity(procId, actId);
            e.persistence.syncAssignments(null, java.util.Collections.singletonList(a.process));
            synchronized (e) {
                for (AssignmentImpl as : a.assignments) if (as.username.equals(username)) return as;
            }
            return null;
        }

        public WfAssignment getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException {
            WfAssignment as = getAssignment(procId, actId, username);
            if (as != null && t != null) ((AssignmentImpl) as).activity.lookedUpBy.put(t, username);
            return as;
        }

        public WfResource getResource(String username) {
            return e.resource(username, true);
        }

        public WfResource getResource(SharkTransaction t, String username) {
            return getResource(username);
        }

        public WfProcess[] getProcesses(SharkTransaction t) {
            return e.allProcesses().toArray(new WfProcess[0]);
        }

        public void deleteClosedProcess(String procId) throws BaseException {
            deleteClosedProcess(null, procId);
        }

        public void deleteClosedProcess(SharkTransaction t, String procId) throws BaseException {
            final ProcessImpl p = e.process(procId);
            e.deleteProcess(procId);
            e.persistence.delete(t, procId);
            if (p != null) e.onRollback(t, () -> {
                synchronized (e) {
                    e.processes.put(p.key, p);
                }
            });
        }

        public void deleteClosedProcesses(SharkTransaction t, String mgrName) throws BaseException {
            for (ProcessImpl p : e.allProcesses()) {
                if (p.state.startsWith("closed") && (mgrName == null || p.getMgrName().equals(mgrName))) deleteClosedProcess(t, p.key);
            }
        }
    }

    // ---- misc ----

    static String[][] pairs(ExtendedAttributes eas) {
        List<String[]> res = new ArrayList<String[]>();
        for (Object o : eas.toElements()) {
            ExtendedAttribute ea = (ExtendedAttribute) o;
            res.add(new String[] {ea.getName(), ea.getVValue()});
        }
        return res.toArray(new String[0][]);
    }

    static final class Misc implements AdminMisc {
        final Engine e;

        Misc(Engine e) {
            this.e = e;
        }

        public long getProcessCreatedTime(String procId) throws BaseException {
            return e.requireProcess(procId).created;
        }

        /**
         * The transaction is ignored here, as in every other overload of Misc that takes one. In
         * Shark, such a call reads within the given transaction.
         */
        public long getProcessCreatedTime(SharkTransaction t, String procId) throws BaseException {
            return getProcessCreatedTime(procId);
        }

        public long getActivityCreatedTime(String procId, String actId) throws BaseException {
            return e.requireActivity(procId, actId).created;
        }

        public long getActivityCreatedTime(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivityCreatedTime(procId, actId);
        }

        public String getProcessDefinitionId(String procId) throws BaseException {
            return e.requireProcess(procId).def.getId();
        }

        public String getProcessDefinitionId(SharkTransaction t, String procId) throws BaseException {
            return getProcessDefinitionId(procId);
        }

        public String getActivityDefinitionId(String procId, String actId) throws BaseException {
            return e.requireActivity(procId, actId).def.getId();
        }

        public String getActivityDefinitionId(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivityDefinitionId(procId, actId);
        }

        public String getProcessMgrProcDefId(String mgrName) throws BaseException {
            return e.definition(mgrName).getId();
        }

        public String getProcessMgrProcDefId(SharkTransaction t, String mgrName) throws BaseException {
            return getProcessMgrProcDefId(mgrName);
        }

        /** The user who accepted the activity, else null. */
        public String getActivityResourceUsername(String procId, String actId) throws BaseException {
            ActivityImpl a = e.requireActivity(procId, actId);
            synchronized (e) {
                for (AssignmentImpl as : a.assignments) if (as.accepted) return as.username;
            }
            return null;
        }

        public String getActivityResourceUsername(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivityResourceUsername(procId, actId);
        }

        public String getProcessRequesterUsername(String procId) throws BaseException {
            return e.requireProcess(procId).requester;
        }

        public String getProcessRequesterUsername(SharkTransaction t, String procId) throws BaseException {
            return getProcessRequesterUsername(procId);
        }

        public String getParticipantName(String pkgId, String pDefId, String participantId) throws BaseException {
            Package p = e.getPackage(pkgId, null);
            if (p == null) throw new BaseException("No package " + pkgId);
            WorkflowProcess wp = pDefId == null ? null : p.getWorkflowProcess(pDefId);
            Participant part = wp != null ? wp.getParticipant(participantId) : p.getParticipant(participantId);
            if (part == null) throw new BaseException("No participant " + participantId + " in " + pkgId);
            return part.getName();
        }

        public String getParticipantName(SharkTransaction t, String pkgId, String pDefId, String participantId) throws BaseException {
            return getParticipantName(pkgId, pDefId, participantId);
        }

        public String[][] getActivitiesExtendedAttributeNameValuePairs(String procId, String actId) throws BaseException {
            return pairs(e.requireActivity(procId, actId).def.getExtendedAttributes());
        }

        public String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivitiesExtendedAttributeNameValuePairs(procId, actId);
        }

        /** When the process left the state open.not_running.not_started (0 while it has not started). */
        public long getProcessStartedTime(String procId) throws BaseException {
            ProcessImpl p = e.requireProcess(procId);
            synchronized (e) {
                for (EventAuditImpl ev : p.history) if (ev.activityKey == null && ProcessImpl.NOT_STARTED.equals(ev.oldState)) return ev.time;
            }
            return 0;
        }

        public long getProcessStartedTime(SharkTransaction t, String procId) throws BaseException {
            return getProcessStartedTime(procId);
        }

        /** When the process closed (0 while it is open). */
        public long getProcessFinishTime(String procId) throws BaseException {
            ProcessImpl p = e.requireProcess(procId);
            return p.state.startsWith("closed") ? p.lastStateTime : 0;
        }

        public long getProcessFinishTime(SharkTransaction t, String procId) throws BaseException {
            return getProcessFinishTime(procId);
        }

        /** When the activity first became open.running (0 while it has not). */
        public long getActivityStartedTime(String procId, String actId) throws BaseException {
            ActivityImpl a = e.requireActivity(procId, actId);
            synchronized (e) {
                for (EventAuditImpl ev : a.process.history) if (a.key.equals(ev.activityKey) && ProcessImpl.RUNNING.equals(ev.newState)) return ev.time;
            }
            return 0;
        }

        public long getActivityStartedTime(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivityStartedTime(procId, actId);
        }

        /** When the activity closed (0 while it is open). */
        public long getActivityFinishTime(String procId, String actId) throws BaseException {
            ActivityImpl a = e.requireActivity(procId, actId);
            return a.state.startsWith("closed") ? a.lastStateTime : 0;
        }

        public long getActivityFinishTime(SharkTransaction t, String procId, String actId) throws BaseException {
            return getActivityFinishTime(procId, actId);
        }

        /** The value of the activity's first extended attribute of that name, or null. */
        public String getActivitiesExtendedAttributeValue(String procId, String actId, String name) throws BaseException {
            ExtendedAttribute ea = e.requireActivity(procId, actId).def.getExtendedAttributes().getFirstExtendedAttributeForName(name);
            return ea == null ? null : ea.getVValue();
        }

        public String getActivitiesExtendedAttributeValue(SharkTransaction t, String procId, String actId, String name) throws BaseException {
            return getActivitiesExtendedAttributeValue(procId, actId, name);
        }

        public String[][] getProcessExtendedAttributeNameValuePairs(String procId) throws BaseException {
            return pairs(e.requireProcess(procId).def.getExtendedAttributes());
        }

        public String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String procId) throws BaseException {
            return getProcessExtendedAttributeNameValuePairs(procId);
        }
    }

    // ---- packages ----

    static final class Packages implements PackageAdministration {
        final Engine e;

        Packages(Engine e) {
            this.e = e;
        }

        public String[] getOpenedPackageIds() {
            synchronized (e) {
                return e.packages.keySet().toArray(new String[0]);
            }
        }

        /**
         * The transaction is ignored in this stub. In Shark, the call reads within the given
         * transaction.
         */
        public String[] getOpenedPackageIds(SharkTransaction t) {
            return getOpenedPackageIds();
        }

        public boolean isPackageOpened(String pkgId) {
            return e.getPackage(pkgId, null) != null;
        }

        public boolean isPackageOpened(SharkTransaction t, String pkgId) {
            return isPackageOpened(pkgId);
        }

        public String[] getPackageVersions(String pkgId) {
            return e.packageVersions(pkgId).toArray(new String[0]);
        }

        public String getCurrentPackageVersion(String pkgId) throws BaseException {
            Package p = e.getPackage(pkgId, null);
            if (p == null) throw new BaseException("No package " + pkgId);
            return p.getInternalVersion();
        }

        public byte[] getPackageContent(String pkgId) throws BaseException {
            return getPackageContent(pkgId, null);
        }

        public byte[] getPackageContent(String pkgId, String version) throws BaseException {
            Package p = e.getPackage(pkgId, version);
            if (p == null) throw new BaseException("No package " + pkgId + " " + version);
            return p.getContent();
        }

        public String openPackage(String path) throws BaseException, PackageInvalid {
            return openPackage(null, path);
        }

        public String openPackage(SharkTransaction t, String path) throws BaseException, PackageInvalid {
            byte[] content;
            try {
                content = e.readXpdl(path);
            } catch (Exception ex) {
                throw new BaseException("Cannot read XPDL " + path, ex);
            }
            return uploadPackage(t, content);
        }

        public String uploadPackage(byte[] content) throws BaseException, PackageInvalid {
            return uploadPackage(null, content);
        }

        public String uploadPackage(SharkTransaction t, byte[] content) throws BaseException, PackageInvalid {
            try {
                final String id = e.loadPackage(content);
                final String version = e.getPackage(id, null).getInternalVersion();
                e.onRollback(t, () -> e.closePackage(id, version));
                e.persistence.savePackage(t, e.getPackage(id, null));
                return id;
            } catch (Exception ex) {
                throw new PackageInvalid("Invalid XPDL package: " + ex.getMessage(), ex);
            }
        }

        public String updatePackage(String pkgId, byte[] content) throws BaseException, PackageInvalid {
            return updatePackage(null, pkgId, content);
        }

        /** Loads the XPDL as the next version of the package (it must be the same package); returns that version. */
        public String updatePackage(SharkTransaction t, String pkgId, byte[] content) throws BaseException, PackageInvalid {
            try {
                if (!Engine.parse(content).getId().equals(pkgId)) throw new PackageInvalid("The XPDL is no version of package " + pkgId);
            } catch (PackageInvalid ex) {
                throw ex;
            } catch (Exception ex) {
                throw new PackageInvalid("Invalid XPDL package: " + ex.getMessage(), ex);
            }
            return e.getPackage(uploadPackage(t, content), null).getInternalVersion();
        }

        public void closePackage(String pkgId) throws BaseException, PackageInUse, PackageHasActiveProcesses {
            closePackage(null, pkgId, null);
        }

        public void closePackage(String pkgId, String version) throws BaseException, PackageInUse, PackageHasActiveProcesses {
            closePackage(null, pkgId, version);
        }

        public void closePackage(SharkTransaction t, String pkgId, String version) throws BaseException, PackageInUse, PackageHasActiveProcesses {
            if (e.hasOpenProcesses(pkgId, version)) throw new PackageHasActiveProcesses("Package " + pkgId + " has open processes");
            e.closePackage(pkgId, version);
            e.persistence.deletePackage(t, pkgId, version);
        }

        /** The packages are held as read; nothing to refresh. */
        public void refreshXPDLCache() {
        }

        /**
         * This method does nothing in this stub. In Shark, it empties the engine's cache of parsed
         * XPDL packages.
         */
        public void clearXPDLCache() {
        }

        public XMLInterface getXMLInterface() {
            return e.xmlInterface();
        }
    }

    // ---- participant mappings ----

    static final class Mappings implements ParticipantMappingAdministration {
        final Engine e;

        Mappings(Engine e) {
            this.e = e;
        }

        public ParticipantMap createParticipantMap() {
            return new ParticipantMapImpl();
        }

        public void addParticipantMapping(ParticipantMap map) throws BaseException {
            addParticipantMapping(null, map);
        }

        public void addParticipantMapping(SharkTransaction t, ParticipantMap map) throws BaseException {
            e.touchMappings(t);
            ParticipantMapImpl m = new ParticipantMapImpl();
            m.setPackageId(map.getPackageId());
            m.setProcessDefinitionId(map.getProcessDefinitionId());
            m.setParticipantId(map.getParticipantId());
            m.setUsername(map.getUsername());
            m.setIsGroupUser(map.getIsGroupUser());
            synchronized (e) {
                for (ParticipantMapImpl x : e.participantMaps) if (x.sameAs(m)) return;
                e.participantMaps.add(m);
            }
            e.persistence.saveMapping(t, m);
        }

        public void removeParticipantMapping(ParticipantMap map) throws BaseException {
            removeParticipantMapping(null, map);
        }

        public void removeParticipantMapping(SharkTransaction t, ParticipantMap map) throws BaseException {
            e.touchMappings(t);
            List<ParticipantMapImpl> removed = new ArrayList<ParticipantMapImpl>();
            synchronized (e) {
                for (ParticipantMapImpl x : e.participantMaps) if (x.sameAs(map)) removed.add(x);
                e.participantMaps.removeAll(removed);
            }
            for (ParticipantMapImpl x : removed) e.persistence.deleteMapping(t, x);
        }

        public ParticipantMap[] getAllParticipantMappings() {
            return e.mappings().toArray(new ParticipantMap[0]);
        }

        public ParticipantMap[] getParticipantMappings(String pkgId, String pDefId, String participantId) {
            List<ParticipantMap> res = new ArrayList<ParticipantMap>();
            for (ParticipantMapImpl m : e.mappings()) {
                if (m.getPackageId().equals(pkgId) && m.getParticipantId().equals(participantId)
                        && (pDefId == null || m.getProcessDefinitionId() == null || m.getProcessDefinitionId().equals(pDefId))) res.add(m);
            }
            return res.toArray(new ParticipantMap[0]);
        }

        public ParticipantMap[] getAllParticipants() {
            List<ParticipantMap> res = new ArrayList<ParticipantMap>();
            for (Package p : e.xmlInterface().getAllPackages()) {
                res.addAll(participants(p, null));
                for (Object o : p.getWorkflowProcesses().toElements()) res.addAll(participants(p, (WorkflowProcess) o));
            }
            return res.toArray(new ParticipantMap[0]);
        }

        public ParticipantMap[] getAllParticipants(String pkgId) throws BaseException {
            Package p = e.getPackage(pkgId, null);
            if (p == null) throw new BaseException("No package " + pkgId);
            List<ParticipantMap> res = participants(p, null);
            for (Object o : p.getWorkflowProcesses().toElements()) res.addAll(participants(p, (WorkflowProcess) o));
            return res.toArray(new ParticipantMap[0]);
        }

        public ParticipantMap[] getAllParticipants(String pkgId, String pDefId) throws BaseException {
            Package p = e.getPackage(pkgId, null);
            WorkflowProcess wp = p == null ? null : p.getWorkflowProcess(pDefId);
            if (wp == null) throw new BaseException("No process " + pDefId + " in package " + pkgId);
            List<ParticipantMap> res = participants(p, null);
            res.addAll(participants(p, wp));
            return res.toArray(new ParticipantMap[0]);
        }

        private static List<ParticipantMap> participants(Package p, WorkflowProcess wp) {
            List<ParticipantMap> res = new ArrayList<ParticipantMap>();
            for (Object o : (wp == null ? p.getParticipants() : wp.getParticipants()).toElements()) {
                ParticipantMapImpl m = new ParticipantMapImpl();
                m.setPackageId(p.getId());
                m.setProcessDefinitionId(wp == null ? null : wp.getId());
                m.setParticipantId(((Participant) o).getId());
                res.add(m);
            }
            return res;
        }

        public String[] getAllGroupnames() {
            return e.userGroups.allGroups(null).toArray(new String[0]);
        }

        public String[] getAllUsers() {
            return e.userGroups.allUsers(null).toArray(new String[0]);
        }

        /** The users of the group of that name. */
        public String[] getAllUsers(String groupName) {
            return e.userGroups.usersOf(null, groupName).toArray(new String[0]);
        }

        public String[] getUsernames(String pkgId, String pDefId, String participantId) {
            return e.usersOfParticipant(pkgId, pDefId, participantId).toArray(new String[0]);
        }
    }

    // ---- users and groups ----

    static final class Users implements UserGroupAdministration {
        final Engine e;
        final UserGroups ug;

        Users(Engine e) {
            this.e = e;
            this.ug = e.userGroups;
        }

        private interface Change {
            void run();
        }

        private static void change(Change c) throws BaseException {
            try {
                c.run();
            } catch (RuntimeException ex) {
                throw wrap(ex);
            }
        }

        private static <T> T read(java.util.function.Supplier<T> s) throws BaseException {
            try {
                return s.get();
            } catch (RuntimeException ex) {
                throw wrap(ex);
            }
        }

        public String[] getAllGroupnames() throws BaseException {
            return getAllGroupnames(null);
        }

        public String[] getAllGroupnames(UserTransaction t) throws BaseException {
            return read(() -> ug.allGroups(t)).toArray(new String[0]);
        }

        public String[] getAllUsers() throws BaseException {
            return getAllUsers((UserTransaction) null);
        }

        public String[] getAllUsers(UserTransaction t) throws BaseException {
            return read(() -> ug.allUsers(t)).toArray(new String[0]);
        }

        public String[] getAllUsers(String groupName) throws BaseException {
            return getAllUsers(null, groupName);
        }

        public String[] getAllUsers(UserTransaction t, String groupName) throws BaseException {
            return read(() -> ug.usersOf(t, groupName)).toArray(new String[0]);
        }

        /** Groups have no sub-groups in the engine. */
        public String[] getAllSubgroups(String groupName) {
            return new String[0];
        }

        public void createGroup(String groupName, String description) throws BaseException {
            createGroup(null, groupName, description);
        }

        public void createGroup(UserTransaction t, String groupName, String description) throws BaseException {
            change(() -> ug.createGroup(t, groupName, description));
        }

        public void removeGroup(String groupName) throws BaseException {
            removeGroup(null, groupName);
        }

        public void removeGroup(UserTransaction t, String groupName) throws BaseException {
            change(() -> ug.removeGroup(t, groupName));
        }

        public boolean doesGroupExist(String groupName) throws BaseException {
            return doesGroupExist(null, groupName);
        }

        public boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException {
            return read(() -> ug.groupExists(t, groupName));
        }

        public String getGroupDescription(String groupName) throws BaseException {
            return getGroupDescription(null, groupName);
        }

        public String getGroupDescription(UserTransaction t, String groupName) throws BaseException {
            return read(() -> ug.groupDescription(t, groupName));
        }

        public void updateGroup(String groupName, String description) throws BaseException {
            updateGroup(null, groupName, description);
        }

        public void updateGroup(UserTransaction t, String groupName, String description) throws BaseException {
            change(() -> ug.updateGroup(t, groupName, description));
        }

        public void addUserToGroup(String groupName, String username) throws BaseException {
            addUserToGroup(null, groupName, username);
        }

        public void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException {
            change(() -> ug.addUserToGroup(t, groupName, username));
        }

        public void removeUserFromGroup(String groupName, String username) throws BaseException {
            removeUserFromGroup(null, groupName, username);
        }

        public void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException {
            change(() -> ug.removeUserFromGroup(t, groupName, username));
        }

        public boolean doesUserBelongToGroup(String groupName, String username) throws BaseException {
            return doesUserBelongToGroup(null, groupName, username);
        }

        public boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException {
            return read(() -> ug.belongs(t, groupName, username));
        }

        public void createUser(String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException {
            createUser(null, groupName, username, password, firstName, lastName, email);
        }

        /** Creates the user (password stored as digest) in the group. */
        public void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException {
            change(() -> ug.createUser(t, groupName, username, password, firstName, lastName, email));
        }

        public void updateUser(String username, String firstName, String lastName, String email) throws BaseException {
            updateUser(null, username, firstName, lastName, email);
        }

        public void updateUser(UserTransaction t, String username, String firstName, String lastName, String email) throws BaseException {
            change(() -> ug.updateUser(t, username, firstName, lastName, email));
        }

        public void removeUser(String username) throws BaseException {
            removeUser(null, username);
        }

        public void removeUser(UserTransaction t, String username) throws BaseException {
            change(() -> ug.removeUser(t, username));
        }

        public boolean doesUserExist(String username) throws BaseException {
            return doesUserExist(null, username);
        }

        public boolean doesUserExist(UserTransaction t, String username) throws BaseException {
            return read(() -> ug.userExists(t, username));
        }

        public void setPassword(String username, String password) throws BaseException {
            setPassword(null, username, password);
        }

        public void setPassword(UserTransaction t, String username, String password) throws BaseException {
            change(() -> ug.setPassword(t, username, password));
        }

        /** Whether the user exists and the digest of the password is the stored one. */
        public boolean validateUser(String username, String password) throws BaseException {
            return read(() -> ug.validate(null, username, password));
        }

        /** First and last name, or null for an unknown user. */
        public String getUserRealName(String username) throws BaseException {
            return getUserRealName(null, username);
        }

        public String getUserRealName(UserTransaction t, String username) throws BaseException {
            return read(() -> ug.realName(t, username));
        }

        private UserGroups.User user(UserTransaction t, String username) throws BaseException {
            return read(() -> ug.user(t, username));
        }

        public String getUserFirstName(String username) throws BaseException {
            return getUserFirstName(null, username);
        }

        public String getUserFirstName(UserTransaction t, String username) throws BaseException {
            UserGroups.User u = user(t, username);
            return u == null ? null : u.firstName;
        }

        public String getUserLastName(String username) throws BaseException {
            return getUserLastName(null, username);
        }

        public String getUserLastName(UserTransaction t, String username) throws BaseException {
            UserGroups.User u = user(t, username);
            return u == null ? null : u.lastName;
        }

        public String getUserEMailAddress(String username) throws BaseException {
            return getUserEMailAddress(null, username);
        }

        public String getUserEMailAddress(UserTransaction t, String username) throws BaseException {
            UserGroups.User u = user(t, username);
            return u == null ? null : u.email;
        }
    }

    // ---- deadlines ----

    static final class Deadlines implements DeadlineAdministration {
        final Engine e;

        Deadlines(Engine e) {
            this.e = e;
        }

        public void checkDeadlines() throws BaseException {
            checkDeadlines(null);
        }

        /** Raises every deadline of an open activity of a running process that has passed and was not raised yet. */
        public void checkDeadlines(SharkTransaction t) throws BaseException {
            long now = System.currentTimeMillis();
            for (ProcessImpl p : e.allProcesses()) {
                if (!ProcessImpl.RUNNING.equals(p.state)) continue;
                for (ActivityImpl a : p.activitiesCopy()) {
                    if (!a.state.startsWith("open")) continue;
                    List<DeadlineInfo> due = deadlines(a);
                    List<Object> defs = a.def.getDeadlines().toElements();
                    for (int i = 0; i < due.size(); i++) {
                        DeadlineInfo d = due.get(i);
                        if (d.isExecuted || d.timeLimit > now || !a.state.startsWith("open")) continue;
                        e.touch(t, p);
                        synchronized (e) {
                            p.raiseDeadline(t, a, d.index, (Deadline) defs.get(d.index));
                        }
                        e.saved(t, p);
                    }
                }
            }
        }


        public DeadlineInfo[] getDeadlineInfo(String procId, String actId) throws BaseException {
            return deadlines(e.requireActivity(procId, actId)).toArray(new DeadlineInfo[0]);
        }

        /**
         * The transaction is ignored in this stub. In Shark, the call reads within the given
         * transaction.
         */
        public DeadlineInfo[] getDeadlineInfo(SharkTransaction t, String procId, String actId) throws BaseException {
            return getDeadlineInfo(procId, actId);
        }
    }

    /**
     * One entry per Deadline of the activity: its limit is the activity's creation time plus the
     * condition read as a number of seconds, or the date a process variable of that name holds.
     */
    static List<DeadlineInfo> deadlines(ActivityImpl a) {
        List<DeadlineInfo> res = new ArrayList<DeadlineInfo>();
        List<Object> defs = a.def.getDeadlines().toElements();
        for (int i = 0; i < defs.size(); i++) {
            Deadline d = (Deadline) defs.get(i);
            String cond = d.getDeadlineCondition().trim();
            long limit;
            Object v = a.process.context.get(cond);
            if (v instanceof java.util.Date) limit = ((java.util.Date) v).getTime();
            else {
                try {
                    limit = a.created + (long) (Double.parseDouble(cond) * 1000);
                } catch (NumberFormatException ex) {
                    continue;
                }
            }
            DeadlineInfo info = new DeadlineInfo(a.process.key, a.key, a.raisedDeadlines.contains(i), limit, d.getExceptionName(), "SYNCHR".equals(d.getExecution()));
            info.index = i;
            res.add(info);
        }
        return res;
    }

    // ---- object factory ----

    public static ObjectFactory objectFactory(final Engine e) {
        return new ObjectFactory() {
            public WfResourceInternal createResource(SharkTransaction t, String username) {
                return e.resource(username, true);
            }

            public WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity, WfResourceInternal resource) throws BaseException {
                ActivityImpl a = e.requireActivity(activity.getProcessId(), activity.getId());
                e.touch(t, a.process);
                AssignmentImpl as;
                synchronized (e) {
                    as = a.addAssignment(resource.getUsername());
                }
                e.saved(t, a.process);
                return as;
            }
        };
    }
}

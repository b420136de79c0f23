package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A document (a version of an archive file) attached to a process in one of its activities: a row
 * of pm_activity_document. addedHere tells whether the file was added in that activity or was
 * carried over from an earlier one. Rows are written through Hibernate or, inside a Shark
 * transaction, as its DODS entities (ActivityDocumentDo), so the process and activity columns hold
 * the engine's keys of the process and activity rows.
 */
@Entity
@Table(name = "pm_activity_document")
public class ActivityDocument {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process")
    private ProcessEntity process;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "activity")
    private ActivityEntity activity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "userid")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fileid")
    private WfFile file;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fileversionid")
    private WfFileVersion version;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date")
    private Date date;

    @Column(name = "addedhere")
    private boolean addedHere;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessEntity getProcess() {
        return process;
    }

    public void setProcess(ProcessEntity process) {
        this.process = process;
    }

    public ActivityEntity getActivity() {
        return activity;
    }

    public void setActivity(ActivityEntity activity) {
        this.activity = activity;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public WfFile getFile() {
        return file;
    }

    public void setFile(WfFile file) {
        this.file = file;
    }

    public WfFileVersion getVersion() {
        return version;
    }

    public void setVersion(WfFileVersion version) {
        this.version = version;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isAddedHere() {
        return addedHere;
    }

    public void setAddedHere(boolean addedHere) {
        this.addedHere = addedHere;
    }
}

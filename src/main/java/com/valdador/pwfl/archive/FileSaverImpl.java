/*
 * Stores uploaded documents in their document class's archive. Each upload is validated,
 * optionally encrypted and compressed, and written to a uniquely named file in the class
 * directory. The service then saves the file and version records, inserts a row into the class's
 * own index table and optionally adds a full-text entry. An upload becomes the next version of an
 * existing file either through checkIn, or when saveAsNewVersion is set and the given index values
 * match exactly one stored file. Versioning moves the parent's index row, version chain and
 * process links onto the new file. Links to a workflow process or its activities are either queued
 * on an active Shark transaction or saved directly through Hibernate-backed services.
 */
package com.valdador.pwfl.archive;

import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.exception.IllegalExpirationTypeException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(FileSaver.class)
public class FileSaverImpl implements FileSaver {

    private static final Logger log = LoggerFactory.getLogger(FileSaverImpl.class);

    @Autowired
    private InternalSharkTransactionManager txManager;

    @Autowired
    private WfFileVersionDao fvDao;

    @Autowired
    private QueryExecutor ct;

    @Autowired
    private FileService fs;

    @Autowired
    private FileFinder ff;

    @Autowired
    private DocumentClassService dcs;

    @Autowired
    private WfFileDao fDao;

    @Autowired
    private ProcessService ps;

    @Autowired
    private ActivityService as;

    @Autowired
    private UserService us;
    
    @Autowired
    private ActivityDocumentService ads;

    @Autowired
    private ActivityFinder af;

    /**
     * Looked up by bean name and used only by the Shark-transaction attach path, whereas af is
     * used by the Hibernate path.
     */
    @Resource(name = "sharkActivityFinder")
    private ActivityFinder saf;

    /**
     * Core of addFile: loads the document class with its indexes, validates, writes the
     * transformed bytes to disc, then either makes the upload the next version of the single
     * existing file with identical index values or saves it as a fresh file with its own index row
     * and full-text entry.
     */
    private WfFile saveFile(DocumentDefinition definition) throws Exception {
        InputStream cleanIs = null;
        InputStream transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            Long docClassId = definition.getDocumentClassId();
            DocumentClass dc = dcs.get(docClassId, new String[]{"indexes"});

            InputStream is = definition.getInputStream();
            // Validation runs before anything is written, so a null or oversized stream, a blank
            // user name or an unknown user aborts with no disc or database change.
            validate(definition, dc);

            Map<Long, Object> indexes = definition.getIndexes();
            String description = definition.getDescription();
            String fileName = definition.getFileName();
            String uploaderUserName = definition.getUserName();
            boolean saveAsNewVersion = definition.isSaveAsNewVersion();

            // Counted before type conversion; a null map counts as zero, which disables the
            // version-matching branch below.
            Integer numberOfFilledIndexes = indexes == null ? 0 : indexes.size();

            indexes = fs.convertIndexTypes(indexes, docClassId, true);
            description = readDescription(description, dc.getName());
            // The size recorded here comes from available() on the untransformed stream and is
            // replaced by the on-disc length when the file is written.
            WfFile file = buildWfFile(fileName, description, dc, uploaderUserName, is.available());

          //Przy używaniu transformacji innych niż indeksowanie należy zwracać orginalnego inputstreama do zapisania w aliokalizacji indeksy
            if (dc.isIndexing()) {
                // The full-text indexer needs the plain bytes after the transform chain has read
                // the stream, so the whole upload is buffered in memory and two independent
                // streams are made over the same array, one for the transforms and one kept
                // untouched.
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }
            transformed = makeAdditionalTransforms(is, dc, file);

            // Writing to disc fills in path, system file name and real size on the entity, so it
            // must happen before the entity is saved in either branch below.
            saveFileOnDisc(transformed, dc, fileName, file);

            // Version matching runs only when requested and at least one index value was supplied;
            // if exactly one file of this class has the same index values the upload becomes its
            // next version, while zero or several matches fall through to a fresh file.
            if (saveAsNewVersion && numberOfFilledIndexes > 0) {
                List<WfFile> filesWithSameIndexes = ff.findByIndexes(indexes, dc.getId());
                if (filesWithSameIndexes.size() == 1) {
                    WfFile parentFile = filesWithSameIndexes.get(0);
                    // No index insert or full-text entry is made here: createNewVersion repoints
                    // the parent's index row to the new file id, and the parent's process links
                    // are moved by the following call.
                    createNewVersion(file, parentFile, uploaderUserName, null);
                    updateAttachedFileToProcess(file.getId(), parentFile.getId(), uploaderUserName);
                    return file;
                }
            }

            // A fresh file gets its version record before saving, so both exist when the index row
            // and any process link refer to them.
            WfFileVersion ver = new WfFileVersion(file, file.getUploader());
            file.setVersion(ver);
            fDao.save(file);

            // Needs the generated file id, so it runs after fDao.save; the returned index-row id
            // becomes the document id handed to the full-text indexer.
            Long documentId = saveFileIndexes(file.getId(), indexes);
            saveFullTextSearchIndex(file, dc, documentId, definition, cleanIs);
            return file;
        } finally {
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(baos);
        }

    }

    /**
     * Acts only for classes with indexing enabled, which is exactly when the caller has buffered
     * the clean stream. Non-blank OCR text takes precedence and is indexed instead of the file
     * bytes. Either way the sequence named ssequencer_indexedfiles_ followed by the class id is
     * advanced once per indexed file.
     */
    private void saveFullTextSearchIndex(WfFile file, DocumentClass dc, Long documentId, DocumentDefinition definition, InputStream is) {
        if (dc.isIndexing()) {
        	 log.debug("Klasa {} ma ustawione indeksowanie", dc.getName());
            if (StringUtils.isBlank(definition.getOCRContent())) {
                setFullIndexSearch(is, file, dc, documentId);
            } else {
                setFullIndexSearchWithOCR(file.getId(), documentId, dc, definition.getOCRContent());
            }
            // zwieksz squasowac o kolejna wartosc
            SequenceUtils.nextValue(new StringBuilder().append("ssequencer_indexedfiles_").append(dc.getId()).toString());
        }
    }

    /**
     * The indexer receives the class's index path plus file id, index-row id and class id, all as
     * strings.
     */
    private void setFullIndexSearchWithOCR(Long fileId, Long documentId, DocumentClass dc, String OCRContent) {
        String sDocClassId = dc.getId().toString();
        IndexFiles.addFileOCR(dc.getIndexPath(), OCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId);
    }

    private void setFullIndexSearch(InputStream is, WfFile file, DocumentClass dc, Long documentId) {
        IndexFiles.addFile(is, file, dc, String.valueOf(documentId));
    }

    /**
     * Checks run in this order and the first failure throws: missing stream, size over the class
     * limit, blank user name, user name unknown to UserService.
     */
    private void validate(DocumentDefinition definition, DocumentClass dc) {
        if (definition.getInputStream() == null) {
            throw new IllegalArgumentException("Nie podano strumienia danych");
        }

        if (fileSizeLimitExceeded(dc, definition.getInputStream())) {
            // The limit is shown divided by 1024 with integer division, so a limit of 5120 reads 5
            // MB and 1536 reads 1 MB.
            throw new FileSizeLimitExceededException("Max. file size (" + dc.getMaxFileSize() / 1024 + " MB) exceeded");
        }

        if (StringUtils.isBlank(definition.getUserName())) {
            throw new IllegalArgumentException("Nie podano użytkownika dodającego dokument");
        }

        if (us.getUser(definition.getUserName()) == null) {
            throw new IllegalArgumentException("Podany użytkownik nie istnieje w systemie: " + definition.getUserName());
        }
    }

    /**
     * Compares in units of 1024 bytes with integer division, dropping partial units: 1,049,599
     * available bytes gives 1024 and passes a limit of 1024, while 1,049,600 gives 1025 and fails.
     * A null limit means no limit. The result is only as exact as available() reports the
     * remaining length.
     */
    private boolean fileSizeLimitExceeded(DocumentClass dc, InputStream is) {
        try {
            if (dc.getMaxFileSize() == null) {
                return false;
            }
            int size = is.available() / 1024;
            int maxSize = dc.getMaxFileSize().intValue();

            return size > maxSize;
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The parent's current version is stamped as checked out and replaced by checkOutUser at one
     * shared timestamp and pointed at newFile. The new version record names newFile as file and
     * newest file and parentFile as parent, and takes the parent's number plus one, so parent
     * version 3 gives 4.
     */
    private void createNewVersion(WfFile newFile, WfFile parentFile, String checkOutUser, String comment) {
        WfFileVersion parentFileVersion = parentFile.getVersion();
        java.util.Date currentDate = new java.util.Date();
        parentFileVersion.setCheckOutDate(currentDate);
        parentFileVersion.setCheckOutUserName(checkOutUser);
        parentFileVersion.setReplaceDate(currentDate);
        parentFileVersion.setNewestFile(newFile);

        WfFileVersion fileVersion = new WfFileVersion();
        fileVersion.setFile(newFile);
        fileVersion.setNewestFile(newFile);
        fileVersion.setParentFile(parentFile);
        fileVersion.setCheckInDate(currentDate);
        fileVersion.setVersion(parentFileVersion.getVersion() + 1);
        fileVersion.setState(WfFileVersion.State.STATE_READY.toString());
        fileVersion.setComment(comment);
        fvDao.update(parentFileVersion);
        newFile.setVersion(fileVersion);
        fDao.save(newFile);
        // Must follow fDao.save so the new file has an id to write into the index row and version
        // records.
        changeNewestFileVersion(parentFile.getId(), newFile.getId(), newFile.getDocumentClass().getId());

    }

    /**
     * Copies the result of the write onto the entity: the directory with a trailing separator, the
     * generated system name and the on-disc length, which reflects encryption and compression.
     * When no file name was given, the generated name also becomes the display name.
     */
    private File saveFileOnDisc(InputStream is, DocumentClass dc, String fileName, WfFile file) throws IOException, Exception {
        File f = saveFileOnDisc(is, dc, fileName);
        boolean nameDefined = true;
        if (StringUtils.isBlank(fileName)) {
            nameDefined = false;
        }
        file.setPath(f.getParentFile().getAbsolutePath() + File.separator);
        file.setSystemFileName(f.getName());
        if (!nameDefined) {
            file.setFileName(f.getName());
        }
        file.setSize(f.length());
        return f;
    }

    /**
     * The target directory comes from the document class, and File.createTempFile creates a new
     * uniquely named file there, so equal upload names never overwrite each other. The suffix is
     * the extension, or the whole name if there is none, plus .zip for compressing classes:
     * scan.pdf in a compressing class gives IMG<random>.pdf.zip, README in a plain class gives
     * IMG<random>.README.
     */
    private File saveFileOnDisc(InputStream is, DocumentClass dc, String fileName) throws IOException, Exception {
        String ext = FilenameUtils.getExtension(fileName);
        if (StringUtils.isBlank(ext)) {
            ext = fileName;
        }
        String docClassDir = dcs.getFullPathForDocClass(dc.getId());
        if (dc.isCompressing()) {
            ext = ext + ".zip";
        }
        log.debug("docClassDir: " + docClassDir);
        File f = File.createTempFile("IMG", "." + ext, new File(docClassDir));
        FileOutputStream fos = new FileOutputStream(f);
        try {
            IOUtils.copy(is, fos);
        } finally {
            fos.close();
        }
        log.debug("Ścieżka do pliku: " + f.getAbsolutePath());
        return f;
    }

    /**
     * Applies the description fallback itself because checkIn calls it without applying
     * readDescription first; the size passed in is provisional.
     */
    private WfFile buildWfFile(String fileName, String description, DocumentClass dc, String userName, int size) {
        description = readDescription(description, dc.getName());
        WfFile file = new WfFile();
        file.setFileDate(new java.util.Date());
        file.setDocumentClass(dc);
        file.setDescription(description);
        file.setUploader(userName);
        file.setFileName(fileName);
        file.setSize(size);
        return file;
    }

    /**
     * Only a null or empty description is replaced by the class name; one made of blanks is kept,
     * since isEmpty rather than isBlank is tested.
     */
    private String readDescription(String sDescr, String docClassName) {
        if (!StringUtils.isEmpty(sDescr)) {
            return sDescr;
        }
        return docClassName;

    }

    /**
     * Inserts the file's row into the per-class index table and returns that row's id. The
     * expiration date comes from the document class and is bound as a timestamp. The index values
     * and the class's index type map go to DocumentIndexQueryUtils.setIdxParams for binding.
     */
    private long saveFileIndexes(long fileId, Map<Long, Object> indexes)
            throws ParseException, IllegalExpirationTypeException {
        WfFile file = fs.getFile(fileId, "documentClass");
        DocumentClass dc = file.getDocumentClass();

        Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());

        String insert = buildInsertIdxQuery(indexes, fileId, dc);
        // Table and column names are plain concatenations of numeric ids: class 12 gives table
        // pm_idx00012, and index 3 gives column idx0003.
        String query = "insert into pm_idx000" + dc.getId() + " " + insert;
        log.debug(query);
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
        sql.setParameter("fileId", Long.valueOf(fileId));
        sql.setParameter("expiration_date", dc.getExpirationDate(), StandardBasicTypes.TIMESTAMP);
        DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
        sql.executeUpdate();

        log.debug("zapisano indeksy w klasie dokumentów");

        return getIdxId(fileId, dc.getId());
    }

    private Long getIdxId(long fileId, long dcId) {
        // Reads back the row just inserted by its file id; uniqueResult requires at most one index
        // row per file in the class table.
        String query = "select id from pm_idx000" + dcId + " where fileid=:fileId";
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
        sql.setParameter("fileId", Long.valueOf(fileId));
        sql.addScalar("id", StandardBasicTypes.LONG);
        return (Long) sql.uniqueResult();
    }

    @Transactional
    private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {
        Session hs = ct.getSession();
        hs.flush();
        String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";
        SQLQuery sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", Long.valueOf(newestFileId));
        sql.setParameter("oldFileId", Long.valueOf(oldNewestFileId));
        sql.executeUpdate();

        q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
        sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", Long.valueOf(newestFileId));
        sql.setParameter("oldFileId", Long.valueOf(oldNewestFileId));
        sql.executeUpdate();
    }

    /**
     * Builds columns and placeholders with trailing commas, then cuts the last character off each.
     * With index keys 3 and 7 it returns (fileid,expiretion_date,idx0003,idx0007) values (:fileId,
     * :expiration_date,:val3,:val7). With an empty map only the two fixed columns remain, since
     * their trailing comma is the one removed.
     */
    private String buildInsertIdxQuery(Map<Long, Object> idx, Long fileId, DocumentClass dc) throws ParseException, IllegalExpirationTypeException {


        String cols = "fileid,expiretion_date,";
        String values = ":fileId, :expiration_date,";
        for (Long key : idx.keySet()) {
            cols = cols + "idx000" + key + ",";
            values = values + ":val" + key + ",";
        }

        cols = cols.substring(0, cols.length() - 1);
        values = values.substring(0, values.length() - 1);

        return " (" + cols + ") values (" + values + ") ";
    }

    /**
     * With a Shark transaction active, links are queued as ActivityDocumentDo entities on it;
     * otherwise ActivityDocument records are saved directly. When no activity id is given and
     * nothing is open, the Shark path links the file to the process alone, while the Hibernate
     * path throws.
     */
    private void attachFileToProcess(WfFile file, User user, String processId, String activityId) {
        log.debug("Dodaje dokument do procesu. FileId={} processId={} activityId={}", file.getId(), processId, activityId);

        if (!txManager.isSharkTransactionActive()) {
            attachFileInHibernateTransaction(file, user, processId, activityId);
        } else {
            attachFileInSharkTransaction(file, user, processId, activityId, txManager.getSharkTransaction());
        }
    }

    /**
     * Any failure, including a missing process or activity, is rethrown as ServiceException naming
     * both ids.
     */
    private void attachFileInSharkTransaction(WfFile file, User user, String processId, String activityId, ExtendedSharkTransaction tx) {

        try {
            if (StringUtils.isBlank(activityId)) {
                attachFileToOpenedActivies(file, user, processId, tx);
            } else {
                attachFileToActivity(file, user, processId, activityId, tx);
            }
        } catch (Exception e) {
            throw new ServiceException("File can't be attached to process [" + processId + "] activity [" + activityId + "]. ", e);
        }
    }

    /**
     * Process and activity must both exist; the queued entity gets their object ids in addition to
     * the string ids.
     */
    private void attachFileToActivity(WfFile file, User user, String processId, String activityId, ExtendedSharkTransaction tx)
            throws ObjectIdException, DatabaseManagerException, ServiceException {
        ProcessService processService = ServiceFactory.getProcessService();
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId);
        if (process == null) {
            throw new ServiceException("The process [" + processId + "] can not be found.");
        }

        ActivityService activityService = ServiceFactory.getActivityService();
        Activity activity = activityService.getActivity(processId, activityId);
        if (activity == null) {
            throw new ServiceException("Activity [" + activityId + "] from process [" + processId + "] can not be found.");
        }
        ActivityDocumentDo add = buildActivityDocumentDo(processId, activityId, user, file);
        add.setProcId(process.getObjectId());
        add.setActId(activity.getObjectId());
        tx.addEntity(add);
    }

    /**
     * Records the file's current version id, so the file's version must already be set when
     * attaching.
     */
    private ActivityDocumentDo buildActivityDocumentDo(String processId, String activityId, User user, WfFile file)
            throws ObjectIdException, DatabaseManagerException {
        ActivityDocumentDo add = new ActivityDocumentDo(processId, activityId, user.getObjectId(), file.getId(), file.getVersion().getId(),
                new java.util.Date(), true);
        return add;
    }

    /**
     * Queues one entity per activity the Shark finder reports as opened, or, when none is open, a
     * single entity with a null activity id.
     */
    private void attachFileToOpenedActivies(WfFile file, User user, String processId, ExtendedSharkTransaction tx)
            throws ObjectIdException, DatabaseManagerException, ServiceException {
        ProcessService processService = ServiceFactory.getProcessService();
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId);
        if (process == null) {
            throw new ServiceException("The process [" + processId + "] can not be found.");
        }

        List<Activity> opened = saf.findOpenedActivities(processId);

        if (opened.isEmpty()) {
            //Dodawanie dokumentu bezpośrednio do procesu
            ActivityDocumentDo add = buildActivityDocumentDo(processId, null, user, file);
            add.setProcId(process.getObjectId());
            tx.addEntity(add);
        } else {
            for (Activity activity : opened) {
                ActivityDocumentDo add = buildActivityDocumentDo(processId, activity.getActivityId(), user, file);
                add.setProcId(process.getObjectId());
                add.setActId(activity.getObjectId());
                tx.addEntity(add);
            }
        }
    }

    /**
     * A missing process throws RuntimeException before any activity is looked up.
     */
    private void attachFileInHibernateTransaction(WfFile file, User user, String processId, String activityId) {
        com.valdador.pwfl.workflow.process.Process p = ps.getProcess(processId);
        checkProcess(p, processId);

        if (StringUtils.isBlank(activityId)) {
            attachFileToOpenedActivies(file, user, p);
        } else {
            attachFileToActivity(file, user, p, activityId);
        }
    }

    private void attachFileToActivity(WfFile file, User user, com.valdador.pwfl.workflow.process.Process p, String activityId) {
        Activity a = as.getActivity(p.getProcessId(), activityId);
        if (a == null) {
            throw new RuntimeException("Nie znaleziono zadania: " + activityId);
        }

        ActivityDocument ad = buildActivityDocument(a, p, file, user);

        ads.save(ad);
    }

    /**
     * Casting to ActivityEntity and ProcessEntity means only those implementations can be linked;
     * the link records the file's current version and is flagged as added here.
     */
    private ActivityDocument buildActivityDocument(Activity a, com.valdador.pwfl.workflow.process.Process p, WfFile file, User user) {
        ActivityDocument ad = new ActivityDocument();
        ad.setActivity((ActivityEntity) a);
        ad.setProcess((ProcessEntity) p);
        ad.setDate(new java.util.Date());
        ad.setFile(file);
        ad.setVersion(file.getVersion());
        ad.setUser(user);
        ad.setAddedHere(true);
        return ad;
    }

    /**
     * Saves one link per opened activity; a process with no opened activities is an error on this
     * path.
     */
    private void attachFileToOpenedActivies(WfFile file, User user, com.valdador.pwfl.workflow.process.Process p) {
        List<Activity> opened = af.findOpenedActivities(p.getProcessId());

        if (opened.isEmpty()) {
            throw new RuntimeException("Nie znaleziono zadań dla procesu: " + p.getProcessId());
        }

        for (Activity a : opened) {
            ActivityDocument ad = buildActivityDocument(a, p, file, user);
            ads.save(ad);
        }
    }

    private void checkProcess(com.valdador.pwfl.workflow.process.Process p, String processId) {
        if (p == null) {
            throw new RuntimeException("Nie znaleziono procesu: " + processId);
        }
    }

    /**
     * Loads the file by id and the user by name and links them; a blank activityId means every
     * opened activity of the process.
     */
    @Override
    @Transactional
    public WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId) {
        WfFile file = fs.getFile(fileId);
        User user = us.getUser(userName);

        attachFileToProcess(file, user, processId, activityId);

        return file;
    }

    /**
     * Moves every process link of the parent file to the new file, its current version and the
     * given user. Saved links are updated through ActivityDocumentService, while links only queued
     * in an active Shark transaction are not yet in the database and are repointed in memory.
     */
    @Override
    @Transactional
    public WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName) {
        List<ActivityDocument> adocs = ads.getActivityDocuments(parentFileId);

        // Loaded with its version, which createNewVersion has just set, so each link records the
        // new version.
        WfFile file = fs.getFile(fileId, "version");

        User user = us.getUser(userName);

        for (ActivityDocument ad : adocs) {
            ad.setFile(file);
            ad.setUser(user);
            ad.setVersion(file.getVersion());
            ads.update(ad);
        }

        updateDocumentsExistingInSharkTransaction(file, parentFileId);

        return file;
    }

    /**
     * Only queued entities whose file id equals parentFileId change; Long values are compared with
     * equals, so ids match by value.
     */
    private void updateDocumentsExistingInSharkTransaction(WfFile file, Long parentFileId) {
        if (txManager.isSharkTransactionActive()) {
            ExtendedSharkTransaction est = txManager.getSharkTransaction();
            List<ActivityDocumentDo> list = est.getEntities(ActivityDocumentDo.class);
            for (ActivityDocumentDo add : list) {
                if (add.getFileId().equals(parentFileId)) {
                    add.setFileId(file.getId());
                    add.setFileVersionId(file.getVersion().getId());
                }
            }
        }
    }

    /**
     * Any exception, checked or unchecked, is logged and rethrown as the unchecked
     * ServiceException, which under Spring's default rules rolls the transaction back. On the
     * new-version branch the parent's links are already moved to the file before a given process
     * id adds more.
     */
    @Override
    @Transactional
    public WfFile addFile(DocumentDefinition definition) {
        WfFile file = null;
        try {
            file = saveFile(definition);
            User user = us.getUser(definition.getUserName());
            String processId = definition.getProcessId();
            String activityId = definition.getActivityId();

            if (StringUtils.isNotBlank(processId)) {
                attachFileToProcess(file, user, processId, activityId);
            }
        } catch (Exception e) {
            log.error("Błąd podczas dodawania dokumentu", e);
            throw new ServiceException(e);
        }

        return file;
    }

    @Override
    @Transactional
    public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws IOException, Exception {
        InputStream cleanIs = null;
        InputStream transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            WfFile parentFile = fDao.get(parentFileId);
            Long docClassId = parentFile.getDocumentClass().getId();
            DocumentClass dc = dcs.get(docClassId, new String[]{"indexes"});

            validate(fileDefinition, dc);

            String fileName = fileDefinition.getFileName();
            String description = fileDefinition.getDescription();
            String userName = fileDefinition.getUserName();

            InputStream is = fileDefinition.getInputStream();
            WfFile file = buildWfFile(fileName, description, dc, userName, is.available());

            //Przy używaniu transformacji innych niż indeksowanie należy zwracać orginalnego inputstreama do zapisania w aliokalizacji indeksy
            if (dc.isIndexing()) {
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }

            transformed = makeAdditionalTransforms(is, dc, file);

            saveFileOnDisc(transformed, dc, fileName, file);
            // Saved first so the file has an id; createNewVersion saves it again after attaching
            // the new version record.
            fDao.save(file);
            createNewVersion(file, parentFile, userName, comment);

            updateAttachedFileToProcess(file.getId(), parentFileId, userName);

            DocumentService ds = ServiceFactory.getDocumentService();
            WfDocument document = ds.getDocument(file.getId());

            saveFullTextSearchIndex(file, dc, document.getId(), fileDefinition, cleanIs);

            return file.getId();
        } finally {
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Applies CipherManager.encryptFile and then ZipArchiverManager.compress, each given the class
     * and the file entity; the stream that comes out is what is written to disc.
     */
    private InputStream makeAdditionalTransforms(InputStream is, DocumentClass dc, WfFile file)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        is = CipherManager.encryptFile(is, dc, file);
        is = ZipArchiverManager.compress(is, dc, file);
        return is;
    }

}

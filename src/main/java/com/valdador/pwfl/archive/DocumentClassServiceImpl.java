/*
 * Manages archive document classes. Each class has a database row, its own index table, an index
 * folder path under its storage directory, rights, protections, and attached indexes and actions.
 * Creation validates the class, saves it to obtain an id, creates the class table, and then
 * derives and stores the index path from that id. Deletion removes the row, table, protections and
 * rights, then deletes the class's files from disk. Adding an index saves the index entity and
 * adds a matching column to the class table. The class also filters classes by user right and
 * translates names and descriptions for the current locale.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DocumentClassAlreadyExistException;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassService")
@Provides(DocumentClassService.class)
public class DocumentClassServiceImpl extends BaseFinderImpl<DocumentClass, Long, DocumentClassDao> implements
		DocumentClassService {
	private static Logger log = Logger.getLogger(DocumentClassServiceImpl.class);
	/**
	 * Right levels for a class are this prefix plus the class id. For id 7, deleteRights removes
	 * "system.archive.docclasses.7" and its sub-levels such as "system.archive.docclasses.7.read".
	 */
	private final String DOC_CLASS_RIGHT_PREFIX = "system.archive.docclasses."; 
	
	@Autowired
	private ArchiveStorageService archiveStorageService;
	
	@Autowired
	private DocumentClassIndexDao indexDao;
	
	@Autowired
	private DocumentClassActionDao actionDao;
	
	@Autowired
	private QueryExecutor queryExecutor;
	
    /**
     * Fills the inherited dao that the base finder methods such as get and getAll read from.
     */
    @Autowired
    public void setDao(DocumentClassDao dao) {
        this.dao = dao;
    }

    
    /**
     * Mutates the given class: when its directory has only a name, that directory is replaced by
     * the one the storage service looks up by that name. A null directory, or one with neither id
     * nor name, fails with IllegalArgumentException before any lookup.
     */
    private void validateDocClass(DocumentClass dc) {
    	if(StringUtils.isEmpty(dc.getName())) {
    		throw new IllegalArgumentException("Klasa dokumentów musi posiadać nazwę");
    	}
    	if(dc.getDirectory()==null) {
    		throw new IllegalArgumentException("Klagesa dokumentów musi by\u0107 przypisana do katalogu.");
    	}
    	if(dc.getDirectory().getId()==null && dc.getDirectory().getDirectoryName()==null) {
    		throw new IllegalArgumentException("Błędnie zdefiniowany katalog dla klasy dokumentów. Katalog musi posiadać zdefiniowane id lub nazwę." );
    	}
    	
    	if(dc.getDirectory().getId()==null) {
    		dc.setDirectory(archiveStorageService.getDirectory(dc.getDirectory().getDirectoryName()));
    	}
    	
    	
    	// Names must be unique. A match fails with a ServiceException wrapping
    	// DocumentClassAlreadyExistException rather than an IllegalArgumentException.
    	DocumentClass existing = getDocumentClass(dc.getName());
    	if(existing!=null) {
    		throw new ServiceException(new DocumentClassAlreadyExistException("Klasa o nazwie: "+dc.getName()+" już istnieje"));
    	}
    }
    
	@Override
	@Transactional
	public void createDocumentClass(DocumentClass dc) {
		validateDocClass(dc);
		// Saving assigns the id, and both the table creation and the index path below depend on
		// it, so save must come first.
		dao.save(dc);
		
		dao.createDocClassTable(dc.getId());
		if(dc.getDirectory()== null) {
			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
		}
		
		String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
		// For a directory path "/arch/a" and id 12, the index path becomes "/arch/a" + separator +
		// "indexDir_12".
		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
		// A second write is needed because the path could only be built after the id existed.
		dao.update(dc);
	}
	
	@Override
	@Transactional
	public void deleteDocumentClass(String name) {
		DocumentClass dc = dao.getByField("name", name);
		delete(dc);
	}
	
	@Override
	@Transactional
	public void deleteDocumentClass(Long documentClassId) {
		DocumentClass dc = get(documentClassId);
		delete(dc);
		
	}
	
	@Transactional
	private void delete(DocumentClass dc) {
		// The file set is read before the row is deleted, so the disk cleanup at the end still
		// knows which files belonged to the class.
		Set<WfFile> files = dc.getFiles();
		
		dao.delete(dc);
		dao.deleteDocClassTable(dc.getId());
		deleteProtections(dc.getId());
		deleteRights(dc.getId());
		// Disk files go last, after all database deletions. The boolean from File.delete is not
		// checked, so a file that cannot be removed raises no error.
		deleteFilesFromDisk(files);
	}
	
	private void deleteRights(Long id) {
		// The exact match covers the class level itself. The pattern keeps the trailing dot, so
		// for id 7 it does not match levels of class 70.
		Query q = queryExecutor.createQuery("delete from Right where level = :exactLevel or level like :level ");
		q.setParameter("exactLevel", DOC_CLASS_RIGHT_PREFIX+id);
		q.setParameter("level", DOC_CLASS_RIGHT_PREFIX+id+".%");
		q.executeUpdate();
	}
	
	private void deleteProtections(Long documentClassId) {
		Query q = queryExecutor.createQuery("delete from DocumentProtection where documentClass.id=:dcId " );
		q.setParameter("dcId", documentClassId);
		q.executeUpdate();
	}
	
	private void deleteFilesFromDisk(Set<WfFile> files) {
		for(WfFile wfFile : files) {
			String path = wfFile.getFullPath();
			File file = new File(path);
			file.delete();
		}
	}
	
	@Override
	@Transactional
	public void addIndexToDocumentClass(Long docClassId, DocumentClassIndex index) {
		DocumentClass dc = dao.get(docClassId);
		index.setDocumentClass(dc);
		// The index is saved before the ALTER so its generated id is available for the column
		// name.
		indexDao.save(index);
		log.debug("Indeks id: " + index.getId());
		
		String query = generateAddIndexQuery(index, docClassId);
		queryExecutor.createSQLQuery(query).executeUpdate();
	}
	
	@Override
	@Transactional
	public void removeIndexFromDocumentClass(Long docClassId, String indexName) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		dc.add(Restrictions.eq("name", indexName));
		
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
	
		// Every index with this name in this class is deleted. If none match, nothing happens.
		List<DocumentClassIndex> list = indexDao.findByCriteria(dc);
		for (DocumentClassIndex documentClassIndex : list) {
			indexDao.delete(documentClassIndex);
		}
	}

	/**
	 * For class 3 and index 15 this yields "ALTER TABLE pm_idx0003 <dialect add-column text>
	 * idx00015 <type>". DOUBLE maps to DOUBLE, LONG to BIGINT and DATE to DATE. Any other type,
	 * including null, becomes VARCHAR of the native database's varchar length.
	 */
	private String generateAddIndexQuery(DocumentClassIndex indexTable, Long docClassId) {
		
		StringBuilder alterQuery = new StringBuilder("ALTER TABLE pm_idx000");
		alterQuery.append(docClassId);
		alterQuery.append(' ');
		alterQuery.append(HibernateUtil.getDialect().getAddColumnString());
		alterQuery.append(" idx000");
		alterQuery.append(indexTable.getId());
		alterQuery.append(' ');
		if (indexTable.getType() == IndexType.DOUBLE)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
		else if (indexTable.getType() == IndexType.LONG)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		else if (indexTable.getType() == IndexType.DATE)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.DATE));
		else
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR,
					NativeDatabase.getImplementation().getVarcharLength(), 0, 0));
		return alterQuery.toString();
	}
	
	@Override
	@Transactional
	public void addActionToDocumentClass(Long docClassId, DocumentClassAction action) {
		DocumentClass dc = dao.get(docClassId);
		action.setDocumentClass(dc);
		
		// The action is linked to the loaded class before saving. An unknown id leaves that link
		// as whatever dao.get returns for it.
		actionDao.save(action);
	}
	
	@Override
	@Transactional
	public void removeActionFromDocumentClass(Long docClassId, String actionName) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("name", actionName));
		
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
	
		// Every action with this name in this class is deleted. If none match, nothing happens.
		List<DocumentClassAction> list = actionDao.findByCriteria(dc);
		for (DocumentClassAction action : list) {
			actionDao.delete(action);
		}
	}
	
	@Override
	@Transactional
	public String getFullPathForDocClass(Long docClassId) {
		
		// The directory and its device are joined in the load because the checks and path lookup
		// below read both.
		DocumentClass dc = get(docClassId, "directory", "directory.device");
		
		// A path is returned only when both directory and device are set. Otherwise the missing
		// part is logged as fatal and reported in a ServiceException.
		if(dc.getDirectory()!=null && dc.getDirectory().getDevice()!=null) {
			Directory dir = dc.getDirectory();
			String fullPath = archiveStorageService.getDirectoryPath(dir);
			log.debug("fullPath: " + fullPath);
			return fullPath;
		} else if(dc.getDirectory()==null) {
			String msg = "Klasa dokumentów o id: "+docClassId + " nie jest przypisana do katalogu";
			log.fatal(msg);
			throw new ServiceException(msg);
		} else if(dc.getDirectory().getDevice()==null) {
			String msg = "Katalog o id: "+dc.getDirectory().getId()+" nie jest przypisany do urządzenia";
			log.fatal(msg);
			throw new ServiceException(msg);
		}
		throw new ServiceException("Nieznany błąd podczas wyznaczania ścieżki do klasy dokumentów");
		
	}
	@Override
	@Transactional
	public DocumentClass getDocumentClass(String name, String... joins) {
		return dao.getByField("name", name, joins);
	}
	
	@Override
	@Transactional
	public void updateDocumentClass(DocumentClass dc) {
		
		if(dc.getDirectory()== null) {
			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
		}
		
		// The stored path is kept so the folder can be moved from it and restored if the move
		// fails.
		String oldIndexPath = dc.getIndexPath();
		String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
		// The path is recomputed from the current directory, so assigning the class to another
		// directory moves its index folder there.
		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
		String newIndexPath = dc.getIndexPath();
		if(oldIndexPath!=null && oldIndexPath.length()>0) {
			
			File oldDir = new File(oldIndexPath);
			File newDir = new File(newIndexPath);
			// The old index folder is renamed only when it exists and is non-empty; a failed
			// rename is logged and the class keeps its old index path.
			if(oldDir.exists() && oldDir.list()!=null && oldDir.list().length>0) {
				try {
					boolean renamed = oldDir.renameTo(newDir);
					if(!renamed) {
						throw new Exception("Index move/rename failed, source path:"+oldDir.getAbsolutePath()+" destination path: "+newDir.getAbsolutePath());
					}
				} catch(Exception e) {
					log.warn(e, e);
					dc.setIndexPath(oldIndexPath);
				}
			}
		}
		
		
		dao.update(dc);
	}
	
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName) {
		return getDocumentClassesForUser(userName, true);
	}
	
	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight) {
		List<DocumentClass> list = getAll();
		List<DocumentClass> ret = new ArrayList<>();
		
		// With adding right, the check uses the ".release" level. Otherwise it uses the ".read"
		// level.
		String rightLevel = (withAddingRight)? ".release" : ".read";
		
		for(DocumentClass dc: list) {
			try {
				// For class 4 with adding right, the level checked is
				// "System.Archive.DocClasses.4.release". Only results 0 and 1 keep the class in
				// the list.
				int right = Authorization.checkRight("System.Archive.DocClasses."+dc.getId() + rightLevel, userName, false, false);
				if(right==0 || right ==1) {
					ret.add(dc);
				}
			} catch (SQLException e) {
				// A database error while checking any single class aborts the whole listing.
				throw new ServiceException(e);
			}
		}
		
		return ret;
	}
	



	@Override
	@Transactional
	public File getDocumentClassDirectory(Long docClassId) {
		// Fails with the same ServiceException as getFullPathForDocClass when the directory or
		// device is missing.
		String path = getFullPathForDocClass(docClassId);
		return new File(path);
	}

	/** Adding documents from any source needs the class's adding right. */
	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source) {
		return getDocumentClassesForUser(userName, true);
	}

	@Override
	@Transactional
	public String getDocumentClassTranslation(Long documentClassId, TranslatedFieldType type) {
		// An unknown id yields null. DESCRIPTION selects the description, and any other type
		// selects the name.
		DocumentClass dc = get(documentClassId);
		if (dc == null)
			return null;
		return translate(type == TranslatedFieldType.DESCRIPTION ? dc.getDescription() : dc.getName());
	}

	@Override
	@Transactional
	public String getDocumentClassIndexTranslation(Long documentClassIndexId, TranslatedFieldType type) {
		// Same selection as for classes, applied to an index looked up by its own id.
		DocumentClassIndex index = indexDao.get(documentClassIndexId);
		if (index == null)
			return null;
		return translate(type == TranslatedFieldType.DESCRIPTION ? index.getDescription() : index.getName());
	}

	/** The custom translation of the text in the user's language; the text itself when it has none. */
	private String translate(String text) {
		if (text == null)
			return null;
		// The locale comes from Spring's LocaleContextHolder for the current thread.
		return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
	}

}

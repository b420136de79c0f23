/*
 * Reads and updates the FileVersions records that chain the versions of one document: every record
 * of a chain shares newest_fileid, which holds the fileid of the newest version, and version
 * numbers rise from 1. Each public method opens its own Hibernate session and transaction and
 * closes the session in finally. A HibernateException or other exception is logged and turned into
 * a null or empty result instead of being thrown. Adding or deleting a version also repoints the
 * per-class index table, whose rows are keyed by fileid, from the old newest file to the new one.
 */
package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

@Deprecated
public class FileVersionsAccess {

	public static Logger log = Logger.getLogger(FileVersionsAccess.class);
	/**
	 * Placed after "pm_" to form each document class's index table name.
	 */
	public static final String columnNamePrefix = "idx000";

	public FileVersionsAccess() {
	}

	/**
	 * Builds the index table name from a class id made only of ASCII letters, digits and
	 * underscores, because the name is pasted into SQL text; for example "inv_01" gives
	 * "pm_idx000inv_01". Null or any other character throws IllegalArgumentException, which the
	 * calling methods catch and log before returning null.
	 */
	private static String idxTableName(String docClassId) {
		if (docClassId == null || !docClassId.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Niepoprawny identyfikator klasy dokumentow: " + docClassId);
		}
		return "pm_" + columnNamePrefix + docClassId;
	}

	/**
	 * Pobiera obiekt FileVersions z bazy danych na podstawie id jego wiersza
	 * 
	 * @param id
	 *            id filewersionsa
	 * @return obiekt klasy FileVersions albo null
	 */
	public FileVersions getFileVersion(Long id) {
		FileVersions fileVersions = null;
		Session session = null;
		try {
			try {
				session = HibernateUtil.getSession();
				session.beginTransaction();
				// Yields null when no record has this id, so the method returns null both for a
				// missing row and for a failure.
				fileVersions = (FileVersions) session.get(FileVersions.class,
						id);
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log.error(
					"Problem z pobraniem obiektu FileVersions z bazy danych", e);
		}
		return fileVersions;
	}

	/**
	 * Pobiera obiekt FileVersions z bazy danych na podstawie id oryginalnego
	 * pliku. Jezeli nie istnieje wiersz o zadanym id, pobiera odpowiedni plik i
	 * tworzy wiersz dla niego.
	 * 
	 * @param fileId
	 *            id oryginalnego pliku
	 * @return obiekt klasy FileVersions albo null
	 */
	public FileVersions getFileVersionByFileId(Long fileId) {
		FileVersions fileVersions = null;
		Session session = null;
		try {
			try {
				session = HibernateUtil.getSession();
				session.beginTransaction();
				Criteria criteria = session
						.createCriteria(FileVersions.class).add(
								Restrictions.eq("fileid", fileId));
				List<?> list = criteria.list();
				// With several records for one fileid, the first one returned by the query is
				// used.
				if (list != null && list.size() > 0) {
					fileVersions = (FileVersions) list.get(0);
				} else {
					// With no record yet, a version-1 record that is its own newest version is
					// built from the Files row, but it is not saved here; saveFileVersion can
					// persist it. An unknown fileId leaves the result null.
					Files file = (Files) session.get(Files.class, fileId);
					if (file != null) {
						fileVersions = new FileVersions();
						fileVersions.setFileid(fileId);
						fileVersions.setVersion(1L);
						fileVersions.setState(null);
						fileVersions.setCheckin_date(file.getDate());
						fileVersions.setNewest_fileid(fileId);
					}
				}
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log.error(
					"Problem z pobraniem obiektu FileVersions z bazy danych", e);
		}
		return fileVersions;
	}

	/**
	 * Zapisuje obiekt FileVersions w bazie danych albo uaktualnia dane istniejacego
	 * obiektu
	 * 
	 * @param fileVersions
	 *            obiekt do zapisania
	 * @return null lub id wiersza zapisanego w bazie
	 */
	public Long saveFileVersion(FileVersions fileVersions) {
		Session session = null;
		Long id = null;
		try {
			try {
				session = HibernateUtil.getSession();
				session.beginTransaction();
				// A non-null id means the record already exists and is updated; otherwise
				// session.save inserts it and returns the generated id.
				if (fileVersions.getId() != null) {
					String state = fileVersions.getState();
					Long newestFileId = fileVersions.getNewest_fileid();
					// Before the record itself is updated, its state is written to every record of
					// its chain, matched by newest_fileid, so all versions of a document carry the
					// same state.
					String updateIdxQuery = String.format(
							"UPDATE pm_file_versions SET state=? WHERE " +
							"newest_fileid=%d",
							newestFileId);
					SQLQuery idxSQLQuery = session.createSQLQuery(updateIdxQuery);
					idxSQLQuery.setString(0, state);
					idxSQLQuery.executeUpdate();

					session.update(fileVersions);
					id = fileVersions.getId();
				} else {
					id = (Long) session.save(fileVersions);
				}
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
				id = null;
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log
					.error(
							"Problem z zapisaniem obiektu FileVersions do bazy danych",
							e);
			id = null;
		}
		return id;
	}

	/**
	 * Zwraca liste wszystkich wersji pliku o zadanym id
	 * 
	 * @param fileId
	 * @return Lista obiektow klasy FileVersions
	 */
	public List<FileVersions> getAllVersions(Long fileId) {
		Session session = null;
		List<FileVersions> fileVersionsList = new ArrayList<FileVersions>();
		try {
			try {
				session = HibernateUtil.getSession();
				session.beginTransaction();
				Criteria criteria = session.createCriteria(FileVersions.class);
				criteria.add(Restrictions.eq("fileid", fileId));
				// One record is enough to learn the chain's newest_fileid; the second query then
				// returns every version of the chain ordered by version. For example, with fileids
				// 10, 11 and 12 as versions 1 to 3 and newest 12, asking for 11 returns 10, 11,
				// 12.
				criteria.setMaxResults(1);
				List<?> list = criteria.list();
				if (list.size() > 0) {
					FileVersions fileVersion = (FileVersions) list.get(0);
					Long newestFileId = fileVersion.getNewest_fileid();
					Criteria crit = session.createCriteria(FileVersions.class);
					crit.add(Restrictions.eq("newest_fileid", newestFileId));
					crit.addOrder(Order.asc("version"));
					fileVersionsList = (List<FileVersions>) crit.list();
				}
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
				// A failure gives an empty list, the same result as an unknown fileId.
				fileVersionsList = Collections.emptyList();
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log.error(
					"Problem z pobraniem listy wersji pliku", e);
			fileVersionsList = Collections.emptyList();
		}
		return fileVersionsList;
	}

	/**
	 * Zwraca najnowszy plik.
	 * 
	 * @param fileId :
	 *            id oryginalnego pliku
	 * @return najnowszy plik
	 */
	public Files getNewestFile(Long fileId) {
		Session session = null;
		FileVersions fileVersions = null;
		Files file = null;
		try {
			try {
				session = HibernateUtil.getSession();
				session.beginTransaction();
				Criteria criteria = session.createCriteria(FileVersions.class);
				criteria.add(Restrictions.eq("fileid", fileId));
				criteria.setMaxResults(1);
				List<?> list = criteria.list();
				if (!list.isEmpty()) {
					fileVersions = (FileVersions) list.get(0);
					Long newestFileId = fileVersions.getNewest_fileid();
					FilesManager filesManager = new FilesManager();
					// The newest file is loaded through FilesManager inside this method's open
					// session and transaction.
					file = filesManager.GetFile(newestFileId, session);
				}
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log.error(
					"Problem z pobraniem najnowszego pliku", e);
		}
		// Null when the fileId has no version record or when loading failed.
		return file;
	}

	/**
	 * Dodaje nowa wersje pliku.
	 * 
	 * @param newFileVersions
	 * @param user
	 * 
	 * @return id nowego pliku
	 */
	public Long saveNewVersion(FileVersions newFileVersions, String user,
			String docClassId) {
		Session session = null;
		Long id = null;
		try {
			try {
				// The class id is checked before any session is opened, so an invalid one fails
				// without touching the database. The caller must supply newFileVersions with
				// fileid, parent_fileid and checkin_date set, since all three are read below.
				String idxTable = idxTableName(docClassId);
				session = HibernateUtil.getSession();
				session.beginTransaction();
				Criteria criteria = session.createCriteria(FileVersions.class);
				criteria.add(Restrictions.eq("fileid", newFileVersions
						.getParent_fileid()));
				criteria.setMaxResults(1);
				List<?> list = criteria.list();
				// When the given parent is not the newest version, the newest record is looked up
				// and becomes the parent, so the new version is appended after the current end of
				// the chain.
				if (list.size() > 0) {
					FileVersions formerVersion = (FileVersions) list.get(0);
					if (formerVersion.getFileid().longValue() !=
							formerVersion.getNewest_fileid().longValue()) {
						criteria = session.createCriteria(FileVersions.class);
						criteria.add(Restrictions.eq("fileid",
								formerVersion.getNewest_fileid()));
						criteria.setMaxResults(1);
						List<?> l = criteria.list();
						if (l.size() > 0) {
							formerVersion = (FileVersions) l.get(0);
							newFileVersions.setParent_fileid(formerVersion
									.getFileid());
						} 
					}

					String state = formerVersion.getState();
					String checkout_user = formerVersion.getCheckout_user();
					// The version is added only when the newest record is in edit state and
					// checked out by this user, compared without regard to case, or when the user
					// is "admin"; otherwise nothing is written, the transaction commits empty and
					// null is returned.
					if (state != null
							&& state.equals(FileVersions.State.STATE_EDIT
									.toString())
							&& checkout_user != null
							&& (checkout_user.compareToIgnoreCase(user) == 0 ||
							user.compareToIgnoreCase("admin") == 0)) {
						// The replaced version records when it was superseded, and the new version
						// number is one more than the replaced one.
						formerVersion.setReplace_date(newFileVersions
								.getCheckin_date());
						newFileVersions.setVersion(formerVersion.getVersion() +
								1L);
						session.update(formerVersion);
						id = (Long) session.save(newFileVersions);

						// obsluga tabel idx00
						Long oldNewestFileId = newFileVersions.getParent_fileid();
						Long newNewestFileId = newFileVersions.getFileid();
						
						String updateIdxQuery = String.format(
								"UPDATE %s SET fileid=%d WHERE fileid=%d",
								idxTable,
								newNewestFileId, oldNewestFileId);
						SQLQuery idxSQLQuery = session.createSQLQuery(updateIdxQuery);
						idxSQLQuery.executeUpdate();

						// aktualizacja newest_fileid w filev
						session.createCriteria(FileVersions.class);
						// This bulk HQL update runs in the database and does not refresh the
						// FileVersions objects already loaded in this session.
						String hql = String.format("update FileVersions " +
								"set newest_fileid=%d, state='%s' " +
								"where newest_fileid=%d",
								newNewestFileId,
								FileVersions.State.STATE_READY,
								oldNewestFileId);
						Query query = session.createQuery(hql);
						query.executeUpdate();
					}
				} 
				session.getTransaction().commit();
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
				id = null;
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log
					.error(
							"Problem z zapisaniem obiektu FileVersions do bazy danych",
							e);
			id = null;
		}
		return id;
	}


	/**
     * Usuwa zaznaczony plik z systemu wraz z wersjami do niego zwiazanymi
     * (nowszymi od niego) i zwraca id nowego najnowszego pliku lub null
     * 
     * @param fileId :
     *            id pliku
     * @return id nowego najnowszego pliku, 0 jesli brak wersji pliku, lub null
     */
    public Long deleteFileVersion(Long fileId, String docClassId) {
        // Collects the version to delete and every newer version of the same chain, then hands
        // them to the list overload, which runs in a separate session.
        Session session = null;
        List<FileVersions> fileVersionsToDelete = null;
        try {
            try {
                session = HibernateUtil.getSession();
                session.beginTransaction();
                Criteria criteria = session.createCriteria(FileVersions.class);
                criteria.add(Restrictions.eq("fileid", fileId));
                criteria.setMaxResults(1);
                List<?> list = criteria.list();
                if (!list.isEmpty()) {
                    FileVersions fileVersions = (FileVersions) list.get(0);
                    Long newestFileId = fileVersions.getNewest_fileid();
                    Long versionToDelete = fileVersions.getVersion();
                    Criteria crit = session.createCriteria(FileVersions.class);
                    crit.add(Restrictions.eq("newest_fileid", newestFileId));
                    // Only versions numbered above the target are taken, in ascending order, and
                    // the target is put first, giving the order the list overload expects.
                    crit.add(Restrictions.gt("version", versionToDelete));
                    crit.addOrder(Order.asc("version"));
                    fileVersionsToDelete =
                        (List<FileVersions>) crit.list();
                    fileVersionsToDelete.add(0, fileVersions);
                } else {
                    fileVersionsToDelete = new ArrayList<FileVersions>();
                }
                session.getTransaction().commit();
            } catch (HibernateException he) {
            	FileVersionsAccess.log.error(
            			"Problem z polaczeniem z baza danych", he);
            } finally {
                if (session != null && session.isOpen()) {
                    session.close();
                }
            }
        } catch (Exception e) {
        	FileVersionsAccess.log.error(
					"Problem z pobraniem najnowszego pliku", e);
        }
        // A null list means the lookup failed and gives null; an empty list means the fileId has
        // no version record and gives 0.
        if (fileVersionsToDelete != null) {
            if (fileVersionsToDelete.isEmpty()) {
                return 0L;
            } else {
                return deleteFileVersion(fileVersionsToDelete, docClassId);
            }
        }
        return null;
    }

	/**
	 * Usuwa zaznaczony plik z systemu wraz z wersjami do niego zwiazanymi. Zwraca
	 * id nowego najnowszego pliku lub null
	 * 
	 * @param fileVersionsToDelete
	 *            wersje pliku do usuniecia
	 * @return id nowego najnowszego pliku lub null
	 */
	public Long deleteFileVersion(List<FileVersions> fileVersionsToDelete, String docClassId) {
		// Expects a non-empty list ordered as the Long overload builds it: the target first, then
		// the newer versions from oldest to newest.
		Session session = null;
		Long newNewestFileId = null;
		try {
			try {
				String idxTable = idxTableName(docClassId);
				session = HibernateUtil.getSession();
				session.beginTransaction();
				List<File> filesToRemove = new ArrayList<File>();
				FileVersions firstFileVersion = fileVersionsToDelete.get(0);
				// Deleting version 1 removes the chain's first record at once and reports 0 as the
				// new newest id; for a later version, the target's parent becomes the newest.
				if (firstFileVersion.getVersion().longValue() == 1L) {
					session.delete(firstFileVersion);
					fileVersionsToDelete.remove(0);
					newNewestFileId = 0L;
				} else {
					newNewestFileId = firstFileVersion.getParent_fileid();
				}
				if (!fileVersionsToDelete.isEmpty()) {
					FileVersions lastFileVersions = fileVersionsToDelete
							.get(fileVersionsToDelete.size() - 1);
					// The last entry is the current newest version, whose fileid the index rows
					// and the chain's newest_fileid hold until they are repointed here.
					Long oldNewestFileId = lastFileVersions.getFileid();

					// Example: for chain 10 (v1), 11 (v2), 12 (v3) with newest 12, deleting 11
					// gives the list 11, 12 and new newest 10; index rows and newest_fileid move
					// from 12 to 10, the loop deletes 12 then 11, and 10 is returned.
					Long newIdxFileId = newNewestFileId > 0 ? 
							newNewestFileId :
							firstFileVersion.getFileid();
					String updateIdxQuery = String.format(
							"UPDATE %s SET fileid=%d WHERE fileid=%d",
							idxTable,
							newIdxFileId, oldNewestFileId);
					SQLQuery idxSQLQuery = session.createSQLQuery(updateIdxQuery);
					idxSQLQuery.executeUpdate();

					// aktualizacja newest_fileid w filev
					if (newNewestFileId >= 0L) {
						String hql = String.format(
								"update FileVersions " +
								"set newest_fileid=%d " +
								"where newest_fileid=%d",
								newIdxFileId, oldNewestFileId);
						Query query = session.createQuery(hql);
						query.executeUpdate();
					}
					
					// Goes from the newest back to the target, deleting the version row and its Files
					// row. The file on disk is removed only after the commit succeeds.
					for (int i = fileVersionsToDelete.size() - 1; i >= 0; i--) {
						FileVersions fv = fileVersionsToDelete.get(i);
						session.delete(fv);
						Files file = (Files) session.get(Files.class, fv
								.getFileid());
						session.delete(file);
						// The disk path is the stored path joined directly to the name, with no
						// separator added.
						filesToRemove.add(new File(file.getPath() + file.getName()));
					}
				}
				session.getTransaction().commit();
				for (File f : filesToRemove) {
					f.delete();
				}
			} catch (HibernateException he) {
				FileVersionsAccess.log.error(
						"Problem z polaczeniem z baza danych", he);
				// A failure returns null, and when it comes before the commit no file on disk has
				// been touched.
				newNewestFileId = null;
			} finally {
				if (session != null && session.isOpen()) {
					session.close();
				}
			}
		} catch (Exception e) {
			FileVersionsAccess.log.error(
					"Problem z pobraniem najnowszego pliku", e);
			newNewestFileId = null;
		}
		return newNewestFileId;
    }

}

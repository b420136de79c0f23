/*
 * Builds the lists used for document-class protection. getAllDocClassProtectors turns each class
 * that ClasspathScanner finds with DocClassProtectorAnno and a direct DocClassProtectorDef
 * interface into a DocClassProtector entry. Each entry holds the class name and a translated
 * display name. getUserRightList collects DocClassProtection rows for one document class, drawn
 * either from the authorization rights of users and groups or from the protectors stored in the
 * condition-protection table, depending on protectionSource. Every row is given a request-based
 * I18N last, so right levels render with that translator.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassConditionProtectionTable;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.form.protection.docclass.DocClassProtectorAnno;
import com.talrarex.util.form.protection.docclass.DocClassProtectorDef;
import com.valdador.pwfl.archive.DocumentProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class DocClassProtectorUtils {
    public static Logger log = Logger.getLogger(DocClassProtectorUtils.class);

    private static final Class<DocClassProtectorAnno> ANNOTATION_TYPE = DocClassProtectorAnno.class;
    private static final Class<?> INTERFACE = DocClassProtectorDef.class;

    /**
     * A failure for a single class is logged and that class is skipped. A failure in the scan
     * itself is logged and the list built so far, possibly empty, is returned, so callers get a
     * list rather than these exceptions.
     */
    public static List<DocClassProtector> getAllDocClassProtectors() {
	List<DocClassProtector> docClassProtectors = new ArrayList<DocClassProtector>();

	try {
	    List<Class<?>> cs = ClasspathScanner
		    .getAllClassesWithAnnotationAndInterface(ANNOTATION_TYPE,
			    INTERFACE);
	    for (Class<?> c : cs) {
		try {
		    DocClassProtectorAnno anno = c
			    .getAnnotation(ANNOTATION_TYPE);
		    // The scanner already kept only annotated classes; a missing annotation is skipped
		    // rather than dereferenced.
		    if (anno == null) {
			continue;
		    }

		    AbstractI18N i18n = null;
		    // The annotation's translator setting picks the bundle used for its name. Both bundles
		    // use the current thread's locale from LocaleContextHolder.
		    if (anno.translator() == DocClassProtectorAnno.Translator.I18N) {
			i18n = new I18N(LocaleContextHolder.getLocale());
		    } else {
			i18n = new I18NCustom(LocaleContextHolder.getLocale());
		    }

		    DocClassProtector dcp = new DocClassProtector();
		    dcp.setClasspath(c.getName());
		    // An empty annotation name falls back to the literal "DocClassProtector" with no
		    // translation lookup.
		    dcp.setName(anno.name().isEmpty() ? "DocClassProtector"
			    : i18n.getString(anno.name()));
		   
		    docClassProtectors.add(dcp);
		} catch (Exception e) {
		    log.error(e.getMessage(), e);
		}
	    }
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	}
	return docClassProtectors;
    }

    /**
     * protectionSource is compared case-insensitively with "standardProtection" and
     * "interfaceProtection". Any other value gives an empty list, and null throws
     * NullPointerException before anything is read.
     */
    public static ArrayList<DocClassProtection> getUserRightList(
	    HttpServletRequest request, String docclassId,
	    String protectionSource) {
	ArrayList<DocClassProtection> alDocClassProtection = new ArrayList<DocClassProtection>();
	DocClassProtection docClassProtection = null;
	DBManagement dbm = new DBManagement();

	if (protectionSource.equalsIgnoreCase("standardProtection")) {
	    // Rights are looked up per right name; for example, docclassId "12" reads
	    // "System.Archive.DocClasses.12.delete". The false argument selects users, and the same
	    // five lookups are repeated below with true for groups.
	    HashMap hmUserDeleteRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".delete",
		    false);
	    HashMap hmUserModifyRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".modify",
		    false);
	    HashMap hmUserReadRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".read", false);
	    HashMap hmUserReleaseRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".release",
		    false);
	    HashMap hmUserPrintingRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".printing",
		    false);

	    HashMap hmUserRights = new HashMap();
	    // The maps are merged in the order read, modify, delete, release, printing, each call with
	    // its right name. The resulting map is keyed by name, and its values are cast to
	    // DocClassProtection below.
	    hmUserRights = Tools.AddUserToHashMap(hmUserRights,
		    hmUserReadRights, "read");
	    hmUserRights = Tools.AddUserToHashMap(hmUserRights,
		    hmUserModifyRights, "modify");
	    hmUserRights = Tools.AddUserToHashMap(hmUserRights,
		    hmUserDeleteRights, "delete");
	    hmUserRights = Tools.AddUserToHashMap(hmUserRights,
		    hmUserReleaseRights, "release");
	    hmUserRights = Tools.AddUserToHashMap(hmUserRights,
		    hmUserPrintingRights, "printing");

	    // The keys come from a HashMap, so users appear in no defined order among themselves, but
	    // every user row is added before any group row.
	    Object[] aObj = hmUserRights.keySet().toArray();
	    for (int y = 0; y < aObj.length; y++) {
		String sUserName = (String) aObj[y];
		docClassProtection = (DocClassProtection) hmUserRights
			.get(sUserName);
		docClassProtection.setIsGroup("false");
		docClassProtection.setDocclassId(docclassId);

		// The "false" argument matches the user flag set above. A non-empty result marks
		// conditional rights as "true", while null or an empty list marks them "false".
		List<DocumentProtection> alDocClassConditionProtectionTable = dbm
			.GetDocClassConditionProtectionForUser(sUserName,
				"false", docclassId);
		if (alDocClassConditionProtectionTable != null
			&& alDocClassConditionProtectionTable.size() != 0) {
		    docClassProtection.setConditionalRights("true");
		} else {
		    docClassProtection.setConditionalRights("false");
		}
		alDocClassProtection.add(docClassProtection);
	    }
	    // to samo w przypadku grupy

	    HashMap hmGroupDeleteRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".delete",
		    true);
	    HashMap hmGroupModifyRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".modify",
		    true);
	    HashMap hmGroupReadRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".read", true);
	    HashMap hmGroupReleaseRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".release",
		    true);
	    HashMap hmGroupPrintingRights = (HashMap) Authorization.ListRight(
		    "System.Archive.DocClasses." + docclassId + ".printing",
		    true);

	    HashMap hmGroupRights = new HashMap();
	    hmGroupRights = Tools.AddUserToHashMap(hmGroupRights,
		    hmGroupReadRights, "read");
	    hmGroupRights = Tools.AddUserToHashMap(hmGroupRights,
		    hmGroupModifyRights, "modify");
	    hmGroupRights = Tools.AddUserToHashMap(hmGroupRights,
		    hmGroupDeleteRights, "delete");
	    hmGroupRights = Tools.AddUserToHashMap(hmGroupRights,
		    hmGroupReleaseRights, "release");
	    hmGroupRights = Tools.AddUserToHashMap(hmGroupRights,
		    hmGroupPrintingRights, "printing");

	    Object[] aGroupObj = hmGroupRights.keySet().toArray();
	    for (int y = 0; y < aGroupObj.length; y++) {
		String sUserName = (String) aGroupObj[y];
		docClassProtection = (DocClassProtection) hmGroupRights
			.get(sUserName);
		docClassProtection.setIsGroup("true");
		docClassProtection.setDocclassId(docclassId);

		// This is the same test as for users, but with "true" for groups. The database lookup runs
		// a second time whenever the first result is non-null.
		if (dbm.GetDocClassConditionProtectionForUser(sUserName,
			"true", docclassId) != null
			&& dbm.GetDocClassConditionProtectionForUser(
				sUserName, "true", docclassId).size() != 0) {
		    docClassProtection.setConditionalRights("true");
		} else {
		    docClassProtection.setConditionalRights("false");
		}

		alDocClassProtection.add(docClassProtection);
	    }
	} else if (protectionSource.equalsIgnoreCase("interfaceProtection")) {
	    // Only the protector name is kept. Rows whose protector Tools.isNullOrEmpty rejects are
	    // skipped, and repeated protectors give repeated rows.
	    ArrayList<DocClassConditionProtectionTable> allProtections = dbm
		    .GetAllDocClassConditionProtection(docclassId);

	    for (DocClassConditionProtectionTable protectionTable : allProtections) {
		String protector = protectionTable.getProtector();
		if (!Tools.isNullOrEmpty(protector)) {
		    docClassProtection = new DocClassProtection(protector);
		    alDocClassProtection.add(docClassProtection);
		}
	    }

	}

	// Runs for both sources after all rows exist, so getRightLevel uses a translator built from
	// this request instead of the default one.
	for (DocClassProtection object : alDocClassProtection) {
	    object.setoMessage(new I18N(request));
	}
	return alDocClassProtection;
    }

}

package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Names of process package elements in the current request's language, from the package
 * translations (I18Nxpdl); an element without a translation reads as its key.
 */
public class PackageTranslationHelper {

    public static String getProcessName(String packageId, String processDefId) {
        return new I18Nxpdl(LocaleContextHolder.getLocale())
                .getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKey());
    }

    public static String getActivityName(String packageId, String processDefId, String activityDefId) {
        return new I18Nxpdl(LocaleContextHolder.getLocale())
                .getString(XpdlKey.forPackage(packageId).forProcess(processDefId).forActivity(activityDefId).getKey());
    }
}

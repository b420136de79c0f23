/*
 * Serves a paged user picker: it counts the matching users and returns one page of them as maps of
 * string fields. Both entry points build a UserCriteria from the same criteria and custom-key
 * maps. The result path adds sorting and fetches one page of users, each wrapped in a UserObjDef.
 * When the criteria ask for those joins, it adds org units and superiors with one lookup per user,
 * and finally flattens each user into a map keyed by field name.
 */
package com.valdador.cuf.form.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;
import com.valdador.cuf.form.datachooser.definition.UserChooserDef;
import com.valdador.cuf.form.datachooser.internal.UserCriteria;
import com.valdador.cuf.form.datachooser.internal.UserObjDef;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StandardDataChooser(conf = UserChooserDef.class)
public class UserChooser implements DataChooser {

    private static final Logger log = LoggerFactory.getLogger(UserChooser.class);

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        UserCriteria uc = new UserCriteria(mCriteria, mCustomKeys);
        // The count from the finder is cast down to int.
        return (int) FinderFactory.getUserFinder().count(uc.buildCriteria());
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<UserObjDef> users = findUsers(start, limit, orderProperty, orderDir, mCriteria, mCustomKeys);
        return convertUsers(users);
    }

    private List<Map<String, String>> convertUsers(List<UserObjDef> users) {
        List<Map<String, String>> list = new ArrayList<>();

        for (UserObjDef user : users) {
            Map<String, String> map = new HashMap<>();
            User u = user.getUser();
            map.put("userName", u.getUserName());
            map.put("firstName", u.getFirstName());
            map.put("lastName", u.getLastName());
            // Only fullName is trimmed to an empty string, so a null full name becomes "", while
            // null first name, last name or email values are stored as null.
            map.put("fullName", StringUtils.trimToEmpty(u.getFullName()));
            map.put("reverseName", reverseName(u));
            map.put("email", u.getEmail());

            // orgUnit and the superiors keys appear only when the matching join was requested,
            // because only then are the lists set.
            if (user.getOus() != null) {
                map.put("orgUnit", toString(user.getOus()));
            }

            if (user.getSuperiors() != null) {
                addSuperiors(map, user.getSuperiors());
            }

            list.add(map);
        }
        return list;
    }

    private String reverseName(User u) {
        // The outer trim drops the space when a part is missing. With only a last name L, "L "
        // becomes "L", and with neither part the result is "".
        String s = StringUtils.trimToEmpty(u.getLastName()) + " " + StringUtils.trimToEmpty(u.getFirstName());
        return StringUtils.trimToEmpty(s);
    }

    /**
     * Logins are joined with ";" and names with ",", and then the trailing separator is cut.
     * Superiors a and b give "a;b". An empty list sets both keys to "".
     */
    private void addSuperiors(Map<String, String> map, List<User> superiors) {
        StringBuilder logins = new StringBuilder();
        StringBuilder names = new StringBuilder();

        for (User user : superiors) {
            logins.append(user.getUserName()).append(";");
            names.append(StringUtils.trimToEmpty(user.getFullName())).append(",");
        }

        if (logins.length() > 0) {
            logins.setLength(logins.length() - 1);
        }
        if (names.length() > 0) {
            names.setLength(names.length() - 1);
        }

        map.put("superiors", logins.toString());
        map.put("superiorsNames", names.toString());
    }

    private String toString(List<OrganizationalUnit> ous) {
        // A null list gives an empty string. Otherwise unit names are joined with "," with no
        // trailing separator.
        if (ous == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (OrganizationalUnit ou : ous) {
            sb.append(ou.getName()).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    private List<UserObjDef> findUsers(int start, int limit, String orderProperty, String orderDir, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        UserCriteria uc = new UserCriteria(mCriteria, mCustomKeys);
        // Fetches a single page with sorting; the total size is counted by getDataChooserResultSize.
        DetachedCriteria dc = uc.buildCriteria(buildSort(orderProperty, orderDir));
        // Org units and superiors are attached after paging, so their lookups run only for the
        // users on this page, one query per user.
        List<User> users = FinderFactory.getUserFinder().findByCriteria(dc, start, limit);
        List<UserObjDef> us = toUserObjDef(users);
        attachOu(us, uc);
        attachSuperiors(us, uc);

        return us;
    }

    private List<Sorter> buildSort(String orderProperty, String orderDir) {
        List<Sorter> sorters = new ArrayList<>();
        // No sorting is applied when either argument is blank. orderDir is upper-cased and must
        // name a SortDirection constant, or valueOf throws IllegalArgumentException.
        if (StringUtils.isNotBlank(orderProperty) && StringUtils.isNotBlank(orderDir)) {
            if ("fullName".equals(orderProperty) || "reverseName".equals(orderProperty)) {
                Sorter firstNameSorter = new Sorter("firstName", SortDirection.valueOf(orderDir.toUpperCase()));
                Sorter lastNameSorter = new Sorter("lastName", SortDirection.valueOf(orderDir.toUpperCase()));
                // The two computed names sort on their parts in display order. "fullName" with
                // "asc" sorts by firstName then lastName, both ascending, while "reverseName"
                // sorts by lastName then firstName.
                if ("fullName".equals(orderProperty)) {
                    sorters.add(firstNameSorter);
                    sorters.add(lastNameSorter);
                } else {
                    sorters.add(lastNameSorter);
                    sorters.add(firstNameSorter);
                }
            } else {
                // Any other property name is passed to the sorter as given.
                sorters.add(new Sorter(orderProperty, SortDirection.valueOf(orderDir.toUpperCase())));
            }
        }
        return sorters;
    }

    private List<UserObjDef> toUserObjDef(List<User> users) {
        List<UserObjDef> list = new ArrayList<>();
        for (User user : users) {
            list.add(new UserObjDef(user));
        }
        return list;
    }

    private void attachOu(List<UserObjDef> users, UserCriteria uc) {
        // When the criteria do not request org units, ous stays null and convertUsers leaves out
        // the orgUnit key.
        if (!uc.isJoinOrgUnits()) {
            return;
        }
        for (UserObjDef userObjDef : users) {
            String userName = userObjDef.getUser().getUserName();
            List<OrganizationalUnit> ous;
            try {
                ous = FinderFactory.getOrganizationalUnitFinder().findByUserName(userName);
            } catch (UserNotFoundException e) {
                throw new ServiceException(e);
            }
            log.debug("Znaleziono " + ous.size() + " jednostek dla użytkownika: " + userName);
            userObjDef.setOus(ous);
        }
    }

    private void attachSuperiors(List<UserObjDef> users, UserCriteria uc) {
        // When superiors are not requested, the list stays null and convertUsers adds neither
        // superiors key.
        if (!uc.isJoinSuperiors()) {
            return;
        }
        for (UserObjDef userObjDef : users) {
            String userName = userObjDef.getUser().getUserName();
            List<User> superiors = CUFFactory.getUserHelper().findSuperiors(userName);
            log.debug("Znaleziono " + superiors.size() + " przełożonych dla użytkownika: " + userName);
            userObjDef.setSuperiors(superiors);
        }
    }

}

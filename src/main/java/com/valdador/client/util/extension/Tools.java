/*
 * Reads stored SQL text from the pm_cust_queries table, stores comments on process activities
 * under the fixed user "admin", and reorders lists of row maps by one column using Polish
 * collation. getQueryFromDB delegates to getQuerysFromDB and keeps only the main query. The other
 * methods are static and independent of each other, and share only the logger.
 */
package com.valdador.client.util.extension;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Tools {

    public static Logger log = Logger.getLogger(Tools.class);

    /**
     * Metoda pobiera z tabeli pm_cust_queries zapytanie o podanej nazwie.
     * 
     * @param query
     *                  Nazwa zapytania w tabeli pm_cust_queries
     * @return Tekst zapytania
     * 
     */
    public static String getQueryFromDB(String query) throws Exception {
        log.trace("************************* getQueryFromDB() ********************");
        // Element 0 is the main query, so the count query is dropped. Both exceptions from
        // getQuerysFromDB reach the caller.
        return getQuerysFromDB(query)[0];

    }

    public static String[] getQuerysFromDB(String query) throws Exception {
        log.trace("************************* getQuerysFromDB() ********************");
        log.debug("Pobranie zapytania: " + query);

        SQLFinder sqlFinder = FinderFactory.getSQLFinder();
        // The name is bound as a named parameter, not concatenated into the SQL text.
        SQLBuilder getQueryBuilder = new SQLBuilder("SELECT sqlquery, sqlquery_count  FROM pm_cust_queries where name=:queryName");
        getQueryBuilder.setParameter("queryName", query);
        List<Map<String, Object>> lPwQueryName = sqlFinder.find(getQueryBuilder);
        if (lPwQueryName.size() == 0) {

            throw new Exception("W bazie danych (tabela pm_cust_queries), brakuje wpisu dla name: " + query);

        }

        // If several rows share the name, only the first row returned by the finder is used.
        String[] querys = new String[]{(String) lPwQueryName.get(0).get("sqlquery"), (String) lPwQueryName.get(0).get("sqlquery_count")};
        // Only the main query must be non-blank. The count query may be null or blank and is
        // returned as it is.
        if (StringUtils.isBlank(querys[0])) {

            throw new Exception("W bazie danych (tabela pm_cust_queries), nie ma zapytania o nazwie: " + query);

        }
        log.debug("Pobranie powiod\u0142o si\u0119. Query= " + querys[0]);
        log.debug("Pobranie powiod\u0142o si\u0119. Query COUNT= " + querys[1]);

        return querys;
    }

    public static void addCommentAsAdmin(String sComment, String sActivityId, String sProcessId) {
        CommentService commentService = ServiceFactory.getCommentService();

        Date now = new Date();
        Comment comment = new Comment();
        comment.setActivityId(sActivityId);
        comment.setComment(sComment);
        comment.setProcessId(sProcessId);
        // The timestamp is epoch milliseconds taken when the method runs, and the author is always
        // "admin" whoever calls it.
        comment.setTimestamp(now.getTime());
        comment.setUserId("admin");

        commentService.createComment(comment);

    }

    /**
     * Returns the same map objects, reordered by the value under dcKeyColumn. Rows whose value is
     * null are left out of the result.
     */
    public static List<Map<String, String>> sortMapping(List<Map<String, String>> result, String dcKeyColumn, String sortDirect) {
        List<String> mappingContainerKeys = new ArrayList<String>();
        for (Map<String, String> map : result) {
            if (map.get(dcKeyColumn) != null) {
                mappingContainerKeys.add(map.get(dcKeyColumn));
            }
        }
        // Sortuje list\u0119 z imionami
        // u\u017cywam collator dla sortowania po polskich znakach
        Collections.sort(mappingContainerKeys, Collator.getInstance(new Locale("pl", "PL")));

        // je\u015bli sortowanie by\u0142o \u017cyczone malej\u0105co mapowania
        if (sortDirect.equalsIgnoreCase("desc")) {
            // Any sortDirect other than "desc" (case ignored) keeps ascending order, and a null
            // sortDirect throws NullPointerException.
            Collections.reverse(mappingContainerKeys);

        }
        // tworze nowa liste, o sortowaniu zgodnym z lista imion
        List<Map<String, String>> sortResult = new ArrayList<Map<String, String>>();
        // Matched rows are removed from a copy so that the caller's list is unchanged and a
        // repeated key takes the next row. For example, rows with keys b, a, b give a, b, b: the
        // first "b" takes the first b row, and the second "b" takes the other.
        List<Map<String, String>> remaining = new ArrayList<Map<String, String>>(result);
        for (String name : mappingContainerKeys) {
            for (Map<String, String> data : remaining) {
                // sprawdza czy nazwa pobrana z mapy nie jest r\u00f3wna NULL
                // i czy linia nie zosta\u0142a ju\u017c dodana
                String userNameInMap = data.get(dcKeyColumn);
                if (userNameInMap != null && userNameInMap.equals(name)) {
                    sortResult.add(data);
                    // Removing during the for-each loop works only because the loop breaks at
                    // once. Continuing the loop would throw ConcurrentModificationException.
                    remaining.remove(data);
                    break;
                }
            }
        }
        return sortResult;

    }

}

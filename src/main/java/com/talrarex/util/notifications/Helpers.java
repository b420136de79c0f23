/*
 * Static helpers that read activity and process start times straight from the database and report
 * whether notifications are switched on in the shared default configuration. Each date lookup
 * builds a SQL string with the id quoted through escapeSql, takes the first row and turns its
 * stored number into a Date.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.notifications.NotificationConfigurationDAO;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;

public class Helpers {
    public static Date getActivityStartDate(String activityId){
        Map<String, org.hibernate.type.Type> scalars;
        scalars = new HashMap<String, org.hibernate.type.Type>();
        scalars.put("activated", StandardBasicTypes.BIG_INTEGER);
        SimpleQuery query = new SimpleQuery("SELECT activities.activated FROM activities WHERE activities.id = '"+escapeSql(activityId)+"'");
        List<Map<String, Object>> result = query.list(0,0);
        // Only the first row is used, so an id with no matching row makes get(0) throw
        // IndexOutOfBoundsException.
        Map<String,Object> object = result.get(0);
        BigInteger bi = (BigInteger)object.get("activated");
        // The stored value is read as milliseconds since the epoch, so 1000 gives one second past
        // the epoch.
        return new Date(bi.longValue());
    }
    public static Date getProcessStartDate(String activityId){
        Map<String, org.hibernate.type.Type> scalars;
        scalars = new HashMap<String, org.hibernate.type.Type>();
        scalars.put("started", StandardBasicTypes.BIG_INTEGER);
        // Same lookup as for activities, but it reads processes.started and compares the argument
        // with processes.id.
        SimpleQuery query = new SimpleQuery("SELECT processes.started FROM processes WHERE processes.id = '"+escapeSql(activityId)+"'");
        List<Map<String, Object>> result = query.list(0,0);
        Map<String,Object> object = result.get(0);
        BigInteger bi = (BigInteger)object.get("started");
        return new Date(bi.longValue());
    }
    // Doubles single quotes so the value cannot leave the SQL string literal
    private static String escapeSql(String value){
        // String.valueOf turns a null id into the text null before escaping, and a name such as
        // O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }
    public static boolean isNotificationsEnabled(){
        List<NotificationConfiguration> configurations = NotificationConfigurationDAO.get("default_configuration");
        // A null result means no default configuration exists yet, so one is created and
        // notifications count as off for this call.
        if(configurations == null){
            NotificationConfigurationDAO.createEmptyConfiguration("default_configuration");
            return false;
        } else {
            // Only the first configuration row decides, and a non-null but empty list would make
            // get(0) throw.
            if(configurations.get(0).getEnabled()){
                return true;
            } else {
                return false;
            }
        }
    }
}

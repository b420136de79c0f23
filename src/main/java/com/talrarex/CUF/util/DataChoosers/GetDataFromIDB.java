/*
 * Builds a "select distinct" over a table of the internal database from settings in customCriteria
 * and returns one page of the rows. nrOfMappings gives the number of columns, query1 to queryN
 * name them, and tableName and condition complete the statement. Each row is rebuilt as a map
 * keyed by those column expressions. getDataChooserResultSize builds the same statement again,
 * runs it and returns its row count, and ignores the form criteria just as the result method does.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetDataFromIDB implements DataChooser{
    
    public static Logger log = Logger.getLogger(GetDataFromIDB.class);
    
    
    @Override
    public List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String orderDirection, Map<String, String> listFormCriteria, Map<String, String> customCriteria) {
        log.trace("************************* GetDataFromIDB Data Chooser ********************");
        List<Map<String, String>> allResults = new ArrayList<Map<String, String>>();
        ArrayList<HashMap<String, String>> results=null;
        Connection conn=null;
        Statement stmt=null;
        
        try{
            
            String sqlQuery="select distinct ";
            
            conn=InternalDataBase.connect();
            stmt=conn.createStatement();
            
            // The value is parsed as a double and then truncated, so "3" gives 3 columns and "2.7"
            // gives 2. A missing key fails to parse, and the method returns null.
            double max=Double.parseDouble(customCriteria.get("nrOfMappings"));
            
            
            // Joins query1 to queryN with ", ", for example query1 "a" and query2 "b" give "select
            // distinct a, b".
            for(int i=0; i<(int)max ; i++){
                if(i !=(int)max-1)
                    sqlQuery=sqlQuery+customCriteria.get("query"+(i+1))+", ";
                else
                    sqlQuery=sqlQuery+customCriteria.get("query"+(i+1));
            }
            
            String tableName=customCriteria.get("tableName");
            String where=customCriteria.get("condition");
            
            // With no table name, no query is run and the method returns an empty list.
            if(Tools.isNullOrEmpty(tableName)){results=new ArrayList<HashMap<String, String>>();}else{
                sqlQuery=sqlQuery+" from "+tableName;
                // The condition is appended word for word after a space, so it must supply its own
                // keywords, such as WHERE.
                sqlQuery=sqlQuery+" "+where;
                results=InternalDataBase.executeQuery(conn, sqlQuery);
            }
            
            
            log.trace(sqlQuery);
            
            HashMap<String, String> row = null;
            
            for (int i = 0; i < results.size(); i++) {

                row = new HashMap<String, String>();

                for(int j=0; j<(int)max; j++){
                    // A column is looked up in the result row under the same text that names it in
                    // the select list.
                    row.put(customCriteria.get("query"+(j+1)), results.get(i).get(customCriteria.get("query"+(j+1))));
                }
              
                allResults.add(row);
            }
            
            // The same page slicing as in ExecuteQueryDataChooser: the end is cut to the list
            // size, and a start beyond it falls back to 0, returning every row.
            int nEnd = start + limit;
            int nStart = start;
            if (nEnd > allResults.size()) {
                nEnd = allResults.size();
            }
            if (nStart > nEnd) {
                nStart = 0;
            }
            
        return allResults.subList(nStart, nEnd);
            
            
            
            
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }finally{
            // If closing the statement or connection throws, the method returns null in place of
            // the page.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }

            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }
        
        
        }
        return null;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> listFormCriteria, Map<String, String> customCriteria) {
        
        log.trace("************************* getDataChooserResultSize ********************");
        ArrayList<HashMap<String, String>> results=null;
        Connection conn=null;
        Statement stmt=null;
        
        try{
            String sqlQuery="select distinct ";
            
            conn=InternalDataBase.connect();
            stmt=conn.createStatement();
            // Repeats the same column, table and condition steps as getDataChooserResult, so both
            // methods run the same statement.
            double max=Double.parseDouble(customCriteria.get("nrOfMappings"));
            
            for(int j=0; j<(int)max ; j++){
                if(j !=(int)max-1)
                    sqlQuery=sqlQuery+customCriteria.get("query"+(j+1))+", ";
                else
                    sqlQuery=sqlQuery+customCriteria.get("query"+(j+1));
            }
            
            String tableName=customCriteria.get("tableName");
            String where=customCriteria.get("condition");
            
            // An empty table name runs no query, and the size falls through to 0.
            if(Tools.isNullOrEmpty(tableName)){}
            else{
                sqlQuery=sqlQuery+" from "+tableName;
                sqlQuery=sqlQuery+" "+where;
                results=InternalDataBase.executeQuery(conn, sqlQuery);
                return results.size();
            } 
            
            
        }catch(Exception e){
            log.error(e.getMessage(), e);
            
        }finally{
            
            // Errors while closing are ignored here, so they never change the returned count.
            try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }

                } catch (SQLException se) {

                }
        
        
        }
    
        // Reached when the table name is empty or any exception was caught.
        return 0;
    }
    
    
    
}

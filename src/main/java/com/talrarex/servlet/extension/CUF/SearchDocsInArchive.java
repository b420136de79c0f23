/*
 * Searches the archive for documents of one named document class and returns a page of them as
 * JSON. doPost resolves the class to its own index table and turns each JSON search condition into
 * a SQL filter on that table's index columns. It also records which columns to return and with
 * which Hibernate types. The query is sorted and run once for all matching rows, then a page is
 * cut out in memory using start and limit. creatWhereStatement builds the LIKE or equality
 * fragments for text indexes. Whatever happens, the finally block answers with a documents array
 * and a total count.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDocsInArchive extends HttpServlet { 
    
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(SearchDocsInArchive.class);
    
    public SearchDocsInArchive() {
        super();        
    }
    
    @Override
	public void destroy() {
        super.destroy();
    }
    
    @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
    
    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.trace("************************* SearchDocsInArchive Servlet ****************************");

        PrintWriter printWriter = null;
        JSONArray documents = null;
        JSONObject oneDoc = null;
        JSONObject answer = null;
        GsonCustomUtils gsonCustomUtils = null;
        List<Map<String, String>> conditions = null;
        DocClassTable docClassTable = null;
        IndexTable indexTable = null;
        DBManagement dbm = new DBManagement();
        String docClassName = "";
        String docClassId = "";
        Map<String,Type> scalars = null;
        SimpleQuery simpleQuery = null;
        List<Map<String, Object>> resultList = null;
        SimpleDateFormat sdfsmall = new SimpleDateFormat("yyyy-MM-dd");
        // Index columns are named by this prefix plus the index id, so index 12 is stored in
        // column idx00012.
        String columnNamePrefix = "idx000";
        String indecesTable = "";
        String query = "";
        String andSql = " and ";
        // These fragments are kept in variables so the trailing ones can be recognized and cut off
        // after the loop.
        String whereSql = " where ";
        int iAllResultsSize = 0;
        List<Map<String, String>> indexesDefs = null;

        try {
        	gsonCustomUtils = new GsonCustomUtils();
        	documents = new JSONArray();
        	
	        docClassName = request.getParameter("docClassName");
	        String cond = request.getParameter("conditions");
	        String sortBy = request.getParameter("sortBy");
	        String sortDir = request.getParameter("sortDir");
	        String start = request.getParameter("start");
	        String limit = request.getParameter("limit");
	        int iOffset = 0;
	        int iLimit = 0;
	        
	        if(Tools.isNullOrEmpty(docClassName)) {
	        	throw new CUFException("Brak klasy dokumentow");
	        }
	        
	        docClassTable = dbm.getDocClassByName(docClassName);
	        if(docClassTable == null) {
	        	throw new CUFException("Klasa dokumentow o nazwie "+docClassName+" nie istnieje w systemie");
	        }
	        
	        docClassId = docClassTable.getId().toString();
	        // Each document class has its own index table named after its id. For example, class 5
	        // uses pm_idx0005.
	        indecesTable = "pm_idx000" + docClassId;
	        // The where keyword is added up front. If no condition adds a filter, it is trimmed
	        // away again below.
	        query = "SELECT itab.* FROM "+indecesTable+" as itab"+whereSql;
	
	        if(Tools.isNullOrEmpty(cond)) {
	        	throw new CUFException("Brak warunkow wyszukiwania dokumentow w klasie "+docClassName);
	        }
	        
	        // A requested sort index is mapped to its column. An empty or unknown name falls back
	        // to fileid ascending.
	        if(Tools.isNullOrEmpty(sortBy)) {
	        	sortBy = "fileid";
	        	sortDir = "asc";
	        } else {
	        	IndexTable idx = dbm.getIndexByNameInDocClass(docClassId, sortBy);
	        	if(idx == null) {
		        	sortBy = "fileid";
	        		sortDir = "asc";
	        	} else {
	        		sortBy = columnNamePrefix + idx.getId().toString();
	        	}
	        }
	        // Only asc and desc, in any letter case, reach the SQL. Any other direction becomes
	        // asc.
	        if(Tools.isNullOrEmpty(sortDir)) {
	        	sortDir = "asc";
	        } else if (!sortDir.equalsIgnoreCase("asc")
	        		&& !sortDir.equalsIgnoreCase("desc")) {
	        	sortDir = "asc";
	        }
	
	        
	        // A missing or non-numeric start or limit throws NumberFormatException. The generic
	        // catch logs it, leaving an empty answer with total 0.
	        iOffset = Integer.parseInt(start);
	        iLimit = Integer.parseInt(limit);
	        
	        indexesDefs = new ArrayList<Map<String,String>>();
	        scalars = new HashMap<String, Type>();
	        // fileid is always typed as Long, which the cast when reading each row relies on.
	        scalars.put("fileid",StandardBasicTypes.LONG);
	        conditions = gsonCustomUtils.getMapDataForExtJsonStore(cond);
	        
	        // Each condition is a map with indexName and indexValue, plus startDate and endDate
	        // for dates.
	        for (Map<String, String> condition : conditions) {
				String indexName = condition.get("indexName");
				String indexValue = condition.get("indexValue");
				String indexType = "";
				String indexId = "";
				Map<String,String> indexDef = null;
				indexTable = dbm.getIndexByNameInDocClass(docClassId, indexName);
				
				// A condition naming an index not defined for this class is ignored entirely and
				// adds no output column.
				if(indexTable == null) {
					continue;
				}							
				indexType = indexTable.getIndexType();
				indexId = indexTable.getId().toString();
				indexDef = new HashMap<String, String>();
				indexDef.put("id",columnNamePrefix+indexId);
				indexDef.put("name",indexName);
				indexDef.put("type",indexType);
				indexesDefs.add(indexDef);
				// Index types map to Hibernate scalar types: string and list to STRING, float to
				// DOUBLE, integer to LONG, date to TIMESTAMP. Other types get no scalar.
				if(indexType.equalsIgnoreCase("string")
						|| indexType.equalsIgnoreCase("list")) {
					scalars.put(columnNamePrefix+indexId,StandardBasicTypes.STRING);
				} else if(indexType.equalsIgnoreCase("float")){
					scalars.put(columnNamePrefix+indexId,StandardBasicTypes.DOUBLE);
				} else if(indexType.equalsIgnoreCase("integer")){
					scalars.put(columnNamePrefix+indexId,StandardBasicTypes.LONG);
				} else if(indexType.equalsIgnoreCase("date")){
					scalars.put(columnNamePrefix+indexId,StandardBasicTypes.TIMESTAMP);
				}
				
				// An index with an empty value is still returned as a column but adds no filter.
				// This holds for date indexes too, whose indexValue must be non-empty for their
				// range to be used.
				if(Tools.isNullOrEmpty(indexValue)) {
					continue;
				}
				indexValue = escapeSqlLiteral(indexValue);
				if(indexType.equalsIgnoreCase("date")) {
					String startDate = escapeSqlLiteral(condition.get("startDate"));
					String endDate = escapeSqlLiteral(condition.get("endDate"));
					if(Tools.isNullOrEmpty(startDate) && Tools.isNullOrEmpty(endDate)) {
						continue;
					}
					// With only an end date the filter is <= end, with only a start date it is >=
					// start, and with both it is a BETWEEN of the two.
					if(Tools.isNullOrEmpty(startDate)) {
						query += columnNamePrefix+indexId+" <= '"+endDate+"' "+andSql;
					} else if(Tools.isNullOrEmpty(endDate)) {
						query += columnNamePrefix+indexId+" >= '"+startDate+"' "+andSql;
					} else {
						query += columnNamePrefix+indexId+" between '"+startDate+"' and '"+endDate+"' "+andSql;
					}
				} else if(indexType.equalsIgnoreCase("string")
						|| indexType.equalsIgnoreCase("list")) {
					// Wrapping in '*' makes the search a contains match. For example, abc becomes
					// *abc*, which creatWhereStatement turns into a case-insensitive LIKE '%abc%'.
					indexValue = "*" + indexValue + "*";
					
					query = creatWhereStatement(query,columnNamePrefix+indexId,indexValue,
							true)+andSql;
				} else if(indexType.equalsIgnoreCase("integer")
						|| indexType.equalsIgnoreCase("float")) {
					// Numbers are compared for equality against a quoted literal, so 7 on index 12
					// yields idx00012 = '7'.
					query += columnNamePrefix+indexId+" = '"+indexValue+"'"+andSql;
				}
	        }
	        // Every filter ends with ' and ', so the last one is removed. With no filters the
	        // dangling ' where ' goes instead, giving for example SELECT itab.* FROM pm_idx0005 as
	        // itab order by fileid asc.
	        if(query.endsWith(andSql)) {
	        	query = query.substring(0, query.length() - andSql.length());
	        }
	        if(query.endsWith(whereSql)) {
	        	query = query.substring(0, query.length() - whereSql.length());
	        }
	        
	        query = query+" order by "+sortBy+" "+sortDir;
	        log.info("Zapytanie: "+query);
	        simpleQuery = new SimpleQuery(query, scalars);
	        
	        // All matching rows are fetched. total is the size of this whole list, and paging
	        // happens in the loop below.
	        resultList = simpleQuery.list(0,0);
	        if(resultList != null) {
	        	iAllResultsSize = resultList.size();
	        	// A limit of 0 means every row from the offset on.
	        	if(iLimit == 0) {
	        		iLimit = iAllResultsSize;
	        	}
	        	// With offset 20, limit 10 and 25 rows, rows 20 to 24 are returned with total 25.
	        	// An offset past the end returns none.
	        	for(int i = iOffset; i < iOffset + iLimit && i < iAllResultsSize; i++) {
	        		Map<String,Object> resultRow = resultList.get(i);
	        		oneDoc = new JSONObject();
	        		long fileId = (Long) resultRow.get("fileid");
	        		oneDoc.put("fileId",String.valueOf(fileId));
	        		for (Map<String, String> indexDef : indexesDefs) {
	        			String id = indexDef.get("id");
	        			String name = indexDef.get("name");
	        			String type = indexDef.get("type");
	        			String archiveValue ="";
	        			Object value = resultRow.get(id);
	    				// Values are converted by index type: nulls become empty strings and dates
	    				// are formatted as yyyy-MM-dd. Output keys are the index names, not the
	    				// column ids.
	    				if(type.equalsIgnoreCase("string")
    							|| type.equalsIgnoreCase("list")) {
	    					archiveValue = (value != null) ? (String)value : "";
    					} else if(type.equalsIgnoreCase("float")){
	    					archiveValue = (value != null) ? ((Double)value).toString() : "";
    					} else if(type.equalsIgnoreCase("integer")){
	    					archiveValue = (value != null) ? ((Long)value).toString() : "";
    					} else if(type.equalsIgnoreCase("date")){
	    					archiveValue = (value != null) ? sdfsmall.format((Date)value) : "";
    					}
	    				
	    				oneDoc.put(name, archiveValue);
					}
	        		documents.put(oneDoc);	        		
	        	}	            
	        }
	        log.info("Wyszukwano " + iAllResultsSize+" dokumentow w klasie "+docClassName+" na podstawie podanych warunkow wyszukiwania");
        } 
        catch(CUFException e) {
        	log.warn(e.getMessage());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        } 
        finally {
        	// Runs after success and after either catch, so the client always gets documents and
        	// total. After a failure these hold whatever was collected, possibly nothing.
        	try {
        		answer = new JSONObject();
        		answer.put("documents", documents);
        		answer.put("total", iAllResultsSize);
        		response.setContentType("application/json;charset=UTF-8");
        		printWriter = response.getWriter();  
        		printWriter.print(answer);
        	}
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
    
    // Podwaja apostrofy, aby wartosc nie mogla zamknac literalu SQL
    private static String escapeSqlLiteral(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Appends a comparison of sFieldName with sValue to sQuerry and returns the result. A null or
     * empty value leaves the query unchanged. A value containing ';' becomes alternatives joined
     * by OR inside parentheses. A value with '*' or '%' uses LIKE, with '*' turned into '%';
     * otherwise the comparison is '='. With bUpperCase, both sides are wrapped in the database's
     * case-insensitive comparison part, unless the field is empty or is
     * processdefinitions.processdefinitionid.
     */
    private static String creatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase){
    	if(sValue == null)
    		sValue = "";
    	
    	if(sValue.compareToIgnoreCase("") != 0){
    		if(sValue.contains(";")) {
    			// Splitting *a;b* gives *a and b*, which produce (field LIKE '%a') OR (field LIKE
    			// 'b%'). Each side is wrapped for case-insensitive comparison when bUpperCase is
    			// set.
    			String[] asValues = sValue.split(";");
    			StringBuilder sbOrQuery = new StringBuilder();
    			for(int i=0; i < asValues.length; i++) {
    				boolean bLikeQuery = false;
    				if(asValues[i].indexOf("*")!=-1
    						|| asValues[i].indexOf("%")!=-1) {
						// Any backslash in a LIKE pattern is doubled, so a\b becomes a\\b, before
						// '*' is turned into '%'.
						if(asValues[i].matches(".*\\\\.*")) {
							asValues[i] = asValues[i].replaceAll("\\\\", "\\\\\\\\");
						}
    					bLikeQuery = true;
    					asValues[i] = asValues[i].replace('*', '%');
    				}
    				
    				if(sbOrQuery.length() > 0) {
    					sbOrQuery.append(" OR ");
    				}
    				// An empty field name, or the processdefinitions.processdefinitionid field,
    				// skips the case-insensitive wrapping. It compares the raw field with the
    				// quoted value.
    				if(!Tools.isNullOrEmpty(sFieldName) 
                                && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid")!=0) {
    					sbOrQuery.append(" ( ");  
                                        if(bUpperCase){
                                            sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
                                        } else {
                                            sbOrQuery.append(sFieldName);
                                        }
                    				if(bLikeQuery){
                    					sbOrQuery.append(" LIKE ");
                    				} else {
                    					sbOrQuery.append(" = ");
                    				}
                                            if(bUpperCase){
                                                sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'"+asValues[i]+"'"));
                                            } else {
                                                sbOrQuery.append("'"+asValues[i]+"'");
                                            } 
    					sbOrQuery.append(" ) ");
    				} 
    				else 
    				{
                            sbOrQuery.append(" ( ");
                            sbOrQuery.append(sFieldName);
    				if(bLikeQuery){
    					sbOrQuery.append(" LIKE ");
    				} else {
    					sbOrQuery.append(" = ");
    				}
                    sbOrQuery.append("'"+asValues[i]+"'");
                    sbOrQuery.append(" ) ");
                    }
    			}
                sQuerry += "( " + sbOrQuery.toString() + " ) ";
    		} else {
                if((sValue.indexOf("*")==-1) && 
                        (sValue.indexOf("%")==-1)){
                    if(!Tools.isNullOrEmpty(sFieldName) 
                            && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid")!=0) {
                        if(bUpperCase){
                            sQuerry += NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName);
                            sQuerry += " = " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'"+sValue+"'");
                        } else {
                            sQuerry += sFieldName + " = '" +  sValue + "'";
                        }
                    } else {
                        // For an empty or special field name, even a value without wildcards is
                        // matched with LIKE rather than '='.
                        sQuerry += sFieldName + " LIKE '" +  sValue + "'";
                    }
                } else {
                    if(sValue.matches(".*\\\\.*")) {
						sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
					}
                    sValue = sValue.replace('*', '%');
	    			if(!Tools.isNullOrEmpty(sFieldName) 
                                    && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid")!=0) {
                        if(bUpperCase){
                            sQuerry += NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName);
                            sQuerry += " LIKE " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'"+sValue+"'");
                        } else {
                            sQuerry += sFieldName + " LIKE '" +  sValue + "'";
                        }
	    			} else {
	    				sQuerry += sFieldName + " LIKE '" +  sValue + "'";
                    }
    			}
            }
    	}
    	return sQuerry;
    }

}

/*
 * Applies grid edits sent by the client as a JSON string to virtual tables, columns or record
 * values, and writes back a JavaScript object literal whose result and msg name entries of the
 * client-side dictionary. doPost parses the string with parseJsonString, which fills the instance
 * fields type, tableId, deleted and modified. processRequestedChanges then deletes the listed ids
 * and hands the modified rows to a grid-specific ObslugaZmian processor, and getSummaryString
 * reports both counts. These per-request values live in servlet instance fields shared by all
 * requests, so doPost is synchronized and posts run one at a time.
 */
package com.talrarex.servlet.virtualtables;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talrarex.database.virtualtables.ModifiedJSON;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.virtualtables.MyIdExistsException;
import com.talrarex.util.virtualtables.ObslugaZmian;
import com.talrarex.util.virtualtables.ObslugaZmianKolumny;
import com.talrarex.util.virtualtables.ObslugaZmianTabele;
import com.talrarex.util.virtualtables.ObslugaZmianWartosci;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet pobiera od ClientSide'a JSON string i na jego podstawie dokonuje zmian w bazie.
 */
public class setJsonChanges extends HttpServlet
{
	
	private static final long serialVersionUID = 1L;
	 public static Logger log = Logger.getLogger(setJsonChanges.class);
	 
	 /*dane pobierane z JSONStringa*/
	 protected String type;
	 protected String tableId;
	 protected String [] deleted;
	 /**
	  * Each entry is one edited grid row, copied from the parsed JSON into a Hashtable that maps
	  * field name to value.
	  */
	 protected ArrayList<Hashtable<String,String>> modified;
	 
	/*pozostale dane*/
	 protected ObslugaZmian modifiedProcessor;
	 /**
	  * Counts reported by getSummaryString: numberOfModified is the return value of the
	  * processor's process(), and numberOfDeleted is the return value of the grid's delete call.
	  */
	 protected int numberOfModified = 0; 
	 protected int numberOfDeleted = 0;

	 /**
	  * Read from the session on each post; String.valueOf turns a missing username attribute into
	  * the text "null".
	  */
	 String userId;
		 
	 @Override
	 public void doGet(HttpServletRequest request, HttpServletResponse  response)
	 	throws ServletException, IOException
	 {
	 }
	 
	 /**
	  * Every field above is overwritten on each request, so without synchronized two concurrent
	  * posts could mix each other's ids and counts.
	  */
	 @Override
	 public synchronized void doPost(HttpServletRequest request, HttpServletResponse  response)
	 	throws ServletException, IOException
	 {
		 userId = String.valueOf(request.getSession().getAttribute("username"));
	 
		 response.setContentType("text/html");
		 type = request.getParameter("type");
		 String jsonString = request.getParameter("jsonString");
		 
		 log.debug("zaczynam parsowanie json stringa ze zmianami: "+jsonString );
		 
		    // parseJsonString replaces the type read from the request parameter with the type
		    // inside the JSON, so the JSON value decides which grid is processed.
		    if( parseJsonString(jsonString) )
		    {
		    	log.debug("zaczynam wprowadzać zmiany" );
		    	String summary = processRequestedChanges(type, tableId, deleted, modified);
		    	response.getWriter().write( summary );
		    }
		    else
		    {
		    	// Sent instead of a summary when the JSON fails to parse, parses to null, or has
		    	// no modified list.
		    	response.getWriter().write("{result : Ext.ux.talrarex.VTDict.porazka, msg : Ext.ux.talrarex.VTDict.bad_json_changes}");
		    	log.error("zly JSONString ze zmianami");
		    }
		
	 }
	 
	 /** Tworzy SummaryString na podstawie liczby zmodyfikowanych i usunietych obiektow **/
	 private String getSummaryString()
	 {
		 // Example: type "valuesGrid" with 4 modified and 2 deleted gives prefix + "values" +
		 // "(4,2)}", that is msg : Ext.ux.talrarex.VTDict.changes_done_values(4,2).
		 final String prefix = "{result : Ext.ux.talrarex.VTDict.uwaga, msg : Ext.ux.talrarex.VTDict.changes_done_";
		 final String suffix = "("+numberOfModified+","+numberOfDeleted+")}";
		 
		 if( type.compareTo( "tablesGrid" )==0 )
		 {	 return prefix+"tables"+suffix;	}
		 
		 if( type.compareTo( "columnsGrid" )==0 )
		 {	 return prefix+"columns"+suffix; }
		 
		 if( type.compareTo( "valuesGrid" )==0 )
		 {	 return prefix+"values"+suffix;	}
		 
		 // Any type other than the three grid names yields null.
		 return null;
	 }

	 
	  /** Metoda parsuje String na dane zachowane w modelu Beanu*/
      public boolean parseJsonString(String jsonString)
      {
      	Gson gson = GsonFactory.getGson();
      	ModifiedJSON mJsonData = null;

      	try
       	{
      		// Gson returns null for empty input, and the check below handles that the same way as
      		// a parse error.
      		mJsonData = gson.fromJson(jsonString, ModifiedJSON.class);
      	} catch (JsonParseException jpe)
      	{
      		badJsonError(jsonString);
      		log.error(jpe.getMessage(), jpe);
      		return false;
      	}
      	// Only the modified list is required; deleted is copied as it comes and may be null.
      	if( mJsonData == null || mJsonData.getModified() == null )
      	{
      		badJsonError(jsonString);
      		return false;
      	}
      	
      	type = mJsonData.getType();
      	tableId = mJsonData.getTableId();
      	deleted = mJsonData.getDeleted();
      	parseModified( mJsonData.getModified() );
      	 
      	return true;
      }
      
      /**Metoda ma na celu przetworzenie danych zmodyfikowanych */
      protected String processRequestedChanges(String type, String tableId, String [] del, ArrayList<Hashtable<String,String>> modified )
      {
    	  String result = null;
    	  
    	  // Each grid type deletes through its own class: tables by id alone, and columns and
    	  // values within tableId.
    	  if( type.compareTo("tablesGrid")==0 )
    	  {
    		  numberOfDeleted = VTable.delete(del);
    		  modifiedProcessor = new ObslugaZmianTabele(modified, tableId, userId);
    	  }
    	  if( type.compareTo("columnsGrid")==0 )
    	  {
    		   numberOfDeleted = VColumn.delete(tableId, del);
    		   modifiedProcessor = new ObslugaZmianKolumny(modified, tableId, userId);
      	  }
      	  if( type.compareTo("valuesGrid")==0 )
      	  {
      		  numberOfDeleted = VRecord.delete(tableId, del);
      		  modifiedProcessor = new ObslugaZmianWartosci(modified, tableId, userId);
      	  }
    	  
    	// Deletions have already run before process() is called, so a MyIdExistsException leaves
    	// them in place and the reply names only the duplicated object id.
    	try
    	{
      	 numberOfModified = modifiedProcessor.process();
      	 result = getSummaryString();
    	} catch(MyIdExistsException miee)
    	{
    		result = "{result : Ext.ux.talrarex.VTDict.porazka, msg : Ext.ux.talrarex.VTDict.zduplikowany + '" +miee.objectId +"'}";
    	}
      	 return result;
      }
      
      /**Operacja na potrzeby przetwarzania zaznaczonych obiektów*/
      protected void processDeletedColumns(String [] del)
      {
    	  // Deletes one column per id and counts every call, whatever delete returns.
    	  for( int i=0; i<del.length; i++ )
    	  {
    		  VColumn.delete(tableId, del[i]);
    		  numberOfDeleted++;
    	  }
      }
      
      /**
       * Metoda parsuje dane przechowywane w strukturze znaków Map<String,String>
       * na strukture tablicy Hashtable<String, String>*/
      private void parseModified(  List<Map<String,String>> list )
      {
    	  modified = new ArrayList<Hashtable<String,String>>();
    	  Hashtable<String,String> hashtable=null;
    	  int ile = list.size();
    	  for(int i=0; i<ile; i++)
    	  {
    		  // The Hashtable copy constructor throws NullPointerException for a null key or value
    		  // in the source map, and that exception propagates out of parseJsonString.
    		  hashtable =  new Hashtable<String,String>(list.get(i));
    		  modified.add(hashtable);
    	  }
      }
      
      /** Obsluga String=json data is in wrong format */
      protected void badJsonError(String jsonString)
      {
      	// Logs the rejected input on its own tab-indented line after the message.
      	String str = "otrzymano zły format w JsonStringu danych zmodyfikowanych:";
      	str +="\n";
      	str +="\t"+jsonString;
      	
      	log.error(str );
      }
      
      public String getType(){	return type; }
      public String getTableId(){ return tableId; }
      public String[] getDeleted(){	return deleted;	}
      public ArrayList<Hashtable<String,String>> getModified(){ return modified; }
}

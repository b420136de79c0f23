/*
 * Runs a full-text search over the index directories of the document classes the user ticked, and
 * turns each hit the user may read into a display row. execute takes the form, or on a refresh
 * with an empty form the copy kept in the session, and resolves the ticked classes to non-empty
 * index directories before calling SearchFiles.Search. For each hit it checks read access through
 * a protection condition, cuts an extract around the first match, and builds tool-tip, view, edit
 * and delete links according to the user's rights. podzielPoSpacjach supplies the single words
 * used when the whole phrase is not in an extract. With no phrase or no usable index, it hands
 * over to ShowArchiveViewsAction on the search tab with an error message.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.Dokumenty;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FullTextSearchResultAction extends Action {
	public static Logger log = Logger.getLogger(FullTextSearchResultAction.class);
	/**
	 * Message source for the localized link labels, popup title and error texts.
	 */
	private I18N oMessage = new I18N();
	/**
	 * Set from outside through setSource. When it equals "fts" the result goes to the body-only
	 * forward, and it is reset to an empty string after that forward.
	 */
	private String source;
	
	public FullTextSearchResultAction() {
		
	}
	
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Splits a phrase into words on spaces, dropping empty pieces from repeated spaces. Each pass
	 * trims the rest and cuts off everything up to the first space; once the rest has no space, it
	 * is added as the last word. Example: "ab  cd" gives "ab" with rest " cd", which is trimmed to
	 * "cd" and added, so the result is [ab, cd]. An empty phrase gives an empty list.
	 */
	private ArrayList<String> podzielPoSpacjach(String fraza) {
		ArrayList<String> frazy = new ArrayList<String>();
		String tmp2 = new String(fraza);
		Boolean cieto = true;
		while (cieto) {
			cieto = false;
			tmp2 = tmp2.trim();
			for(int i = 0; i < tmp2.length(); i++) {
				if(tmp2.charAt(i) == ' ') {
					frazy.add(tmp2.substring(0, i+1).trim());
					tmp2 = tmp2.substring(i+1);
					cieto = true;
					break;
				} else if(!tmp2.contains(" ")) {
					frazy.add(new String(tmp2));
					break;
				}
			}
		}
		return frazy;
	}
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

			log.debug("******************************FullTextSearchResultAction start********************");
			
			ArrayList<Dokumenty> wyniki_szukania = null;
			
			HttpSession session = request.getSession(false);
			if ((session!=null)&&(session.getAttribute("username")!=null)) {
				
				String sUserName = (String)session.getAttribute("username");
				
				
				
				FullTextSearchForm ftsf = (FullTextSearchForm)form;
				String sSource = source;
				
				//jesli jest odswiezanie przyciskiem, to przywracamy poprawne atrybuty z sesji 
				if (ftsf.getWybrane_klasy() == null && ftsf.getDokladnie() == null && ftsf.getFraza() == null) {
					// A submit with all three fields null is treated as a refresh: the form saved
					// in the session by an earlier search is reused and the body-only result is
					// forced. Any other submit replaces that saved form.
					ftsf = (FullTextSearchForm)session.getAttribute("fullTextSearchForm");
					sSource = "fts";
					
				} else  {
					session.setAttribute("fullTextSearchForm", ftsf);
				}
				
				
				String fraza = null;
				String fraza_oryginalna = null;
				// A null phrase makes trim throw. The error is logged and fraza stays null, which
				// leads to the no-phrase branch below.
				try {
					fraza = ftsf.getFraza();
					fraza = fraza.trim();
					fraza_oryginalna = new String(fraza);
				} catch (Exception e) {
					log.error(e, e);
				}
				
				if(fraza != null && fraza.compareTo("") != 0) {
					
					int trafienia = 0;

					Boolean dokladnie;
					
					// Exact matching is on only for "true" or "on"; anything else, including null,
					// means false. The value is passed negated to SearchFiles.Search.
					if (ftsf.getDokladnie() != null) {
						if (ftsf.getDokladnie().compareTo("true") == 0 || ftsf.getDokladnie().compareTo("on") == 0) {
							dokladnie = true;
						} else {
							dokladnie = false;
						}
					} else {
						dokladnie = false;
					}
					
					
					String[] wybrane_klasy = ftsf.getWybrane_klasy();
					ArrayList<String> index_dirs = new ArrayList<String>();
					
					//read from configuration how many documents should be in a single page
					DBManagement dbManagement = new DBManagement();
					// The user's page size only goes to the view as iPageSize; it is not passed to
					// the search call.
					int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
					request.setAttribute("iPageSize", iPageSize);
					
					// Each class id is followed in the array by its checkbox value: when element i
					// is "on" or "true", element i-1 is taken as the class id. A class is used
					// only if its index directory exists and holds at least one file. Any
					// exception for an entry is logged and that entry is skipped.
					if (wybrane_klasy != null) {
						for(int i = 0; i < wybrane_klasy.length; i++) {
							try {
								if (wybrane_klasy[i].compareTo("on") == 0 || wybrane_klasy[i].compareTo("true") == 0) {
									DocClassTable docClassTable = DBManagement.getDocClass(wybrane_klasy[i-1]);
									File f = new File(docClassTable.getDocClassIndexPath());
									if (f.exists() && f.listFiles().length > 0) {
										index_dirs.add(docClassTable.getDocClassIndexPath());
									}
									
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
					}
					if(index_dirs != null && index_dirs.size() > 0) {
						
						try {
							// trafienia counts all raw hits, before unreadable documents are
							// dropped, so it can be larger than the number of rows shown. A search
							// failure forwards to failure.
							wyniki_szukania = SearchFiles.Search(index_dirs, "content", fraza, !dokladnie);
							trafienia = wyniki_szukania.size();
							
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							return mapping.findForward("failure");
						}
						
						ArrayList<Results> results = new ArrayList<Results>();
						
						ArrayList<String> frazy = podzielPoSpacjach(fraza);
						
						if (wyniki_szukania != null) {
							if (wyniki_szukania.size() > 0) {
								for(int i=0; i < wyniki_szukania.size(); i++) {
									
									DocClassTable docClassTable = DBManagement.getDocClass(wyniki_szukania.get(i).getType_id());
									
									//verify read rights to document
									String conditionQuery = Authorization.GetDocClassConditionProtection(" ", sUserName, String.valueOf(docClassTable.getId()));
									DocumentData documentData = dbManagement.GetDocument(wyniki_szukania.get(i).getType_id(), wyniki_szukania.get(i).getDocument_id(), conditionQuery);
									if (documentData != null) {
									
										Results result = new Results();
										
										result.setClass_name(docClassTable.getDocClassName());
										
										// The score is scaled by 100 for display, e.g. 0.75
										// becomes 75.0.
										float tmp = wyniki_szukania.get(i).getScore()*100;
										result.setScore(tmp);
										
										
										
										String ekstrakt = wyniki_szukania.get(i).getContent();
										String ekstrakt_oryginal = new String(ekstrakt);
										
										// The phrase to highlight is reset to the full phrase for
										// each hit. If the extract does not contain it exactly,
										// the first single word that it does contain is used
										// instead. These contains checks are case-sensitive, while
										// the position search below ignores case.
										fraza = fraza_oryginalna;
										if(!ekstrakt.contains(fraza)) {
											for(int k = 0; k < frazy.size(); k++) {
												if(ekstrakt.contains(frazy.get(k))) {
													fraza = frazy.get(k);
													break;
												}
											}
										}
										
										int pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());
										
										
										
										//default shown letters of extract before and after first keyword
										int offset = 90;
										
										if(pozycja >= 0 && pozycja < ekstrakt.length()) {
											int offsetBefore;
											
											if (pozycja < offset)
												offsetBefore = 0;
											else 
												offsetBefore = pozycja - offset;
											
											int offsetAfter;
											
											if (ekstrakt.length() - pozycja < offset)
												offsetAfter = ekstrakt.length();
											else
												offsetAfter = pozycja + offset;
											
											
											ekstrakt = ekstrakt.substring(offsetBefore, offsetAfter);
											
											//update extract after positions changed and put found words in bold
											ekstrakt_oryginal = new String(ekstrakt);
											pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());
											ekstrakt = ekstrakt.substring(0, pozycja) + "<strong>" + ekstrakt.substring(pozycja, pozycja+fraza.length()) + "</strong>" 
											+ ekstrakt.substring(pozycja + fraza.length());
										}		
										else {
											//shorten the extract to its beginning
											if(offset*2 < ekstrakt.length()) {
												ekstrakt = ekstrakt.substring(0, offset*2);
												ekstrakt_oryginal = new String(ekstrakt);
											}
										}
										
										result.setExtract_original(ekstrakt_oryginal);
										
										try {
											// Round-trips the extract through UTF-8 bytes; if that
											// fails, the extract is stored as it is.
											result.setExtract(new String(ekstrakt.getBytes("UTF-8"),"UTF-8"));
										} catch (Exception e) {
											log.error(e, e);
											result.setExtract(ekstrakt);
										}
										//End set extract
										
										//tool tip
										String url = "ShowDocumentInformation.do?fileId=" + Tools.encodeStringBase64(String.valueOf(documentData.getLFileId())) + "&docClassId=" + documentData.getLDocClassId(); 
										String script = "showPopup('"+ url +"', '" + 
										oMessage.getString("Informacje_o_dokumencie") + 
										"', event.pageX, event.pageY, {width: 330}); return false;";
										String sRet = "<a href=\"javascript:void(0)\" onclick=\"" + script + "\"><img src=\"pages/images/inf.gif\" /></a>";
										result.setTool_tip_link(sRet);
										
										//show document in the viewer
										String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()))+"')> Pokaż</A>";
										
										
										// Both rights are checked against the hit's class id. A
										// result of 0 adds the edit or delete link, and any other
										// value leaves it out.
										long lDeleteRight = Authorization.CheckRight("System.Archive.DocClasses."+wyniki_szukania.get(i).getType_id() + ".delete", sUserName, false);
										long lModifyRight = Authorization.CheckRight("System.Archive.DocClasses."+wyniki_szukania.get(i).getType_id() + ".modify", sUserName, false);
										if (lModifyRight == 0) {
											//edit document
											sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); " +
											"new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId=" + 
											String.valueOf(documentData.getLDocumentId())  + "&docClassId=" + wyniki_szukania.get(i).getType_id() +"&source=fts" +
											"\",\tid: \"documents\", postFunction: FreezeScreenAndClose() }); return false;" +
											"'>" +
											oMessage.getString("Zmien") + "</a>";
										}
										if (lDeleteRight == 0) {
											//delete document
											sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); " +
											"new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId=" + 
											documentData.getLDocumentId() + "&docClassId=" + wyniki_szukania.get(i).getType_id()+"&source=fts&fileId="+ documentData.getLFileId()+
											"\",\tid: \"documents\", postFunction: FreezeScreenAndClose() }); return false;" +
											"'>" +
											oMessage.getString("Usun") + "</a>";
										}
										result.setAction_link(sLink);
										
										//hidden link to the document file
										String hidden_document_link = "fileName=" + Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()));
										
										result.setHidden_document_link(hidden_document_link);
										
										results.add(result);
									}
								}
							}
							
						}
						
						// The view gets the original trimmed phrase, not the word last used for
						// highlighting.
						request.setAttribute("trafienia", trafienia);
						request.setAttribute("fraza", fraza_oryginalna);
						request.setAttribute("wyniki_szukania", results);
						 
						
						log.debug("******************************FullTextSearchResultAction end********************");
						
						if (sSource != null && sSource.compareTo("fts") == 0) {
							source = "";
							return mapping.findForward("showSearchResultBody");
						} else {
							return mapping.findForward("showSearchResult");
						}
						
					} else {
						// No ticked class has a usable index, so the archive views action is run
						// on the search tab with an error. The session flag marks the message as
						// not yet shown.
						ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
						showArchiveViewsAction.m_bDefaultTab=true;
						showArchiveViewsAction.m_sDefaultTab = "search";
						showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow");
						showArchiveViewsAction.m_sMessageType = "error";
						request.getSession().setAttribute("message", true);
						log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
						return showArchiveViewsAction.execute(mapping, form, request, response);
						
					}
							
				} else {
					
					// An empty or missing phrase is reported the same way, with the no-phrase
					// message.
					ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
					showArchiveViewsAction.m_bDefaultTab=true;
					showArchiveViewsAction.m_sDefaultTab = "search";
					showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wprowadzono_szukanej_frazy") + " " + oMessage.getString("Prosze_wprowadzic_zapytanie");
					showArchiveViewsAction.m_sMessageType = "error";
					
					log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
					request.getSession().setAttribute("message", true);
					return showArchiveViewsAction.execute(mapping, form, request, response);
					
				}
			} else {
				log.debug("******************************FullTextSearchResultAction end: no user logged on********************");
				return mapping.findForward("disconnect");
			}
		}
	

}

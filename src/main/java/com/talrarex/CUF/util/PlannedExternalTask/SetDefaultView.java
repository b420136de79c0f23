/*
 * Copies one giver's default view settings (language, page size, template and default view) to
 * each receiver named in a comma separated list, but only where a permission check for the
 * receiver passes. The giver is resolved once per receiver, either as a user or as the first
 * existing member of a group. If the default view is an operation panel, each panel parameter is
 * checked on its own and the permitted ones are collected in a map keyed by receiving user; that
 * map then replaces the receiver's panel parameters. Otherwise the single view is checked through
 * hasRight, or through search view sharing, and saved when allowed. hasRight and convertRight turn
 * a view type into a named right and query it.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Planned task copying the default view of a user (or of the first existing user of a group)
 * to the comma separated list of receivers. For an operation panel view only the panel
 * parameters the receiver has rights to are copied.
 */
public class SetDefaultView {
	/**
	 * Shared by all three methods; nearly all progress and refusal reasons go to debug level, so a
	 * run that changes nothing is only explained in the debug log.
	 */
	public static Logger log = Logger.getLogger(SetDefaultView.class);
    /**
     * Receivers, group flags and change flags are parallel comma separated lists matched by
     * position. sExcludedUsers is either the text NULL or a comma separated list of user names.
     * Nothing is returned; results are written through DBManagement and OperationPanelMethods, and
     * outcomes are logged.
     */
    public static void setView(String givesView, String chainForGetsView, String sIsGroup, String sChangeOP, String sExcludedUsers)
	{
		log.info("************************ setView(givesView="+
				 givesView +", chainForGetsView="+ chainForGetsView +", sIsGroup="+ sIsGroup +", sChangeOP="+ sChangeOP +", sExcludedUsers="+ sExcludedUsers +") *************************");
		// Paired with stopTime at the end, so the logged duration also covers a run that stopped
		// in the outer catch.
		long startTime = (new Date()).getTime();
		// Every existence, membership and member-list lookup below goes through this one
		// administration object.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration(); 
		DBManagement dbm = new DBManagement();
		// Stays null when sExcludedUsers is NULL; it is read only while collecting operation panel
		// parameters for group members.
		String[] excludedUsersTable = null;
		
		try 
		{
			// For example, receivers "ann,staff", flags "false,true" and change flags "true,false"
			// give two receivers: user ann with panel replacement allowed, and group staff whose
			// members' non-empty panels are kept.
			String[] getsViewTable  = chainForGetsView.split(",");
			String[] isGroupTable   = sIsGroup.split(",");
			String[] changeOPTable  = sChangeOP.split(",");
			// A length mismatch among the three lists aborts the whole task before any receiver is
			// handled; no partial processing takes place.
			if(getsViewTable.length != isGroupTable.length || getsViewTable.length != changeOPTable.length)
			{
				log.debug("Niezgodnosc ilosci elementow podanych po przecinku w Parametr 2 (odbiorca widoku), Parametr 3 (czy dany odbiorca widoku jest grupa) lub Parametr 4 (czy modyfikowac panel dla danego odbiorcy widoku)");
			}
			else
			{
				// A null sExcludedUsers would throw here and end the task in the outer catch, so
				// callers pass the text NULL to mean no exclusions.
				if (!sExcludedUsers.equalsIgnoreCase("NULL")) { excludedUsersTable = sExcludedUsers.split(","); }
				for(int receiverIndex = 0; receiverIndex < getsViewTable.length; receiverIndex++)
				{
					log.debug("Rozpoczecie procesu ustawiania widoku dla dostawcy widoku " + givesView +  " i odbiorcy widoku " + getsViewTable[receiverIndex]);
					// All of these are reset for each receiver, so nothing from one receiver's
					// panel copy leaks into the next.
					String userForGettingPanel = "";
					// Only the text TRUE (any case) makes a receiver a group, and only FALSE (any
					// case) turns off panel replacement; any other value, including an empty
					// entry, leaves the defaults false and true.
					boolean bIsGroup = false;
					boolean bChangeOP = true;
					Long optID = new Long(-1);
					String panelName = "";
					String panelType = "";
					String panelParams = "";
					Long panelPosition = new Long(-1);
					boolean panelCount = false;
					String panelOPTDesc = "";
					String panelOPTName = "";
					int iRet = -1;
					// Maps each receiving user name to the panel parameters that user may have. It
					// is rebuilt per receiver and drives the write phase, which touches only users
					// with a non-empty entry.
					Map<String, List<com.talrarex.database.operationPanel.OperationPanelParametersTable>> help = new HashMap();

					
					String getsView = getsViewTable[receiverIndex];
					// When a name is both a user and a group, the user wins for the giver, because
					// the user test below is done first.
					if(uga.doesUserExist(givesView) && uga.doesGroupExist(givesView))
					{
						log.debug("Podwojny dostawca widoku. Istnieje zarowno uzytkownik i grupa o nazwie " + givesView + ". Zostanie pobrany widok dla uzytkownika");
					}
					// For a receiver the group flag decides instead, so an ambiguous name is
					// resolved by the third task parameter.
					if(uga.doesUserExist(getsView) && uga.doesGroupExist(getsView))
					{
						log.debug("Podwojny odbiorca widoku. Istnieje zarowno uzytkownik i grupa o nazwie " + getsView + ". Operuj parametrem okreslajacym czy odbiorca jest grupa (3 parametr zadania)");
					}
					

					// errorOccurs and bContinue are set false-to-true only on a receiver lookup
					// failure or an exception in the write phase; they steer the final summary
					// log.
					boolean foundUser = false;
					boolean foundReceiver = false;
					boolean bContinue = true;
					boolean errorOccurs = false;
					//getting the user who gives view
					if (uga.doesUserExist(givesView)) 
					{
						userForGettingPanel = givesView;
						foundUser = true;
						log.debug("Znaleziono dostawce widoku, uzytkownika: " + givesView);
					}
					else
					{
						log.debug("Podany parametr dostawcy widoku nie odnosi sie do uzytkownika, sprawdzam czy jest to grupa");
						if (uga.doesGroupExist(givesView))
						{
							// Takes the first listed member who also exists as a user. If none
							// does, foundUser stays false, and userForGettingPanel may still hold
							// the last member's name, which is why the gate below also checks
							// foundUser.
							String[] userTable = uga.getAllUsers(givesView);
							for(int i = 0; i < userTable.length; i++)
							{
								userForGettingPanel = userTable[i];
								if (uga.doesUserExist(userForGettingPanel)) 
								{
									foundUser = true;
									log.debug("Znaleziono dostawce widoku. Uzytkownika " + userForGettingPanel + " z grupy " + givesView);
									break;
								}
							}
						}
					}
				
					
					//getting the bIsGroup
					if (isGroupTable[receiverIndex].compareToIgnoreCase("TRUE") == 0){bIsGroup = true;}
					//getting the bChangeOP
					if (changeOPTable[receiverIndex].compareToIgnoreCase("FALSE") == 0){bChangeOP=false;}
					
					//getting the user/group who receive view
					if (!bIsGroup && uga.doesUserExist(getsView)) 
					{
						// The receiver counts as found only when its kind matches the flag: a user
						// with flag false, or a group with flag true.
						foundReceiver = true;
						log.debug("Znaleziono odbiorce widoku, uzytkownika: " + getsView);
					}
					else
					{
						log.debug("Uzytkownik " + getsView + " nie istnieje lub jest to nazwa grupy. Sprawdzam istnienie grupy");
						if (bIsGroup && uga.doesGroupExist(getsView))
						{
							foundReceiver = true;
							log.debug("Znaleziono odbiorce widoku, grupe " + getsView + ". Widok bedzie ustawiany dla wszystkich uzytkownikow grupy, poza uzytkownikami wykluczonymi");
						}
						else 
						{
							// A mismatch only picks a more precise log message; in every case
							// foundReceiver stays false, so the gate below skips the copy.
							errorOccurs = true;
							bContinue = false;
							if (bIsGroup && uga.doesUserExist(getsView)) 
							{
								log.debug("UWAGA!!! Istnieje jedynie uzytkownik " + getsView + " w systemie, a nie grupa. Sprawdz parametr okreslajacy, czy odbiorca widoku jest grupa");
							}
							else if (!bIsGroup && uga.doesGroupExist(getsView))
							{
								log.debug("UWAGA!!! Istnieje jedynie grupa " + getsView + " w systemie, a nie uzytkownik. Sprawdz parametr okreslajacy, czy odbiorca widoku jest grupa");
							}
							else
							{
								log.debug("Odbiorca widoku " + getsView + " nie istnieje w systemie (nie jest to ani uzytkownik, ani grupa). Nalezy zweryfikowac parametry wywolania zadania. Koniec procesu ustawiania widoku");
								
							}
						}
					}
				
					// Requires a resolved giver and a matching receiver; any failure falls through
					// to the diagnostic logs at the end of the iteration.
					if (!Tools.isNullOrEmpty(userForGettingPanel) && foundUser && foundReceiver)
					{

						//getting the important default view data from user who gives view
						String language = dbm.GetUserData(userForGettingPanel, "language");
						// These giver values are written to a receiver only after its permission
						// check passes, never on their own.
						String pageSize = dbm.GetUserData(userForGettingPanel, "pageSize");
						String template = dbm.GetUserData(userForGettingPanel, "template");
						String defaultView = dbm.GetUserData(userForGettingPanel, "defaultView");
	
						log.debug("Pobrany widok domyslny od uzytkownika " + userForGettingPanel + " to " + defaultView);
						
						//find the user (or group) and add view
						if (defaultView.compareToIgnoreCase("operationPanel")==0)
						{
							//get the first OP and all its params from user which gives view
							log.debug("Generowanie panelu operacyjnego do dodania");
							// Only the giver's first operation panel is copied. If the giver has
							// none, this receiver is skipped.
							OperationPanelTable OPT = OperationPanelMethods.getFirstOperationPanelForUser(userForGettingPanel);
							if (OPT == null)
							{
								log.debug("Dostawca widoku " + userForGettingPanel + " nie ma panelu operacyjnego. Pominieto odbiorce widoku " + getsView);
								continue;
							}
							// The giver's panel id selects the parameters to copy; the receiver
							// later gets its own panel id.
							optID = OPT.getId();
							List<OperationPanelParametersTable> OPTParamsTable = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(optID);
							//later we must copy panels (params) only for users who have rights to them
							panelOPTDesc = OPT.getDescription();
							panelOPTName = OPT.getName();
							// Per-user lists of permitted copies for this receiver; help is kept
							// in step with it after every addition.
							Map<String, List<com.talrarex.database.operationPanel.OperationPanelParametersTable>> oneListOfCopiedParams = new HashMap();
							
							// Each parameter is judged on its own, so a receiver may end up with
							// only part of the giver's panel, in the giver's order.
							for (OperationPanelParametersTable oneOPPT : OPTParamsTable)
							{
								panelName = oneOPPT.getName();
								panelType = oneOPPT.getType();
								panelParams = oneOPPT.getParams();
								panelPosition = oneOPPT.getPosition();
								panelCount = oneOPPT.getIs_count();
	
								// Single user receiver: the user is checked directly, and a search
								// view parameter also accepts shares to any of the user's groups.
								if (!bIsGroup && uga.doesUserExist(getsView))
								{
									if (panelType.compareToIgnoreCase("myview")==0)
									{

										// Reset for each parameter so a grant from an earlier
										// parameter cannot carry over to a search view parameter.
										iRet = -1;
										UserSearchViewTable USVT = dbm.getUserSearchView(panelParams);
										// If the search view does not exist, iRet stays at -1, so
										// the parameter is skipped.
										if (USVT != null)
										{
											// For a search view parameter, the parameter value is
											// the search view key, and access is decided by that
											// view's share entries.
											ArrayList<UserSearchViewProtectionTable> protectionList = dbm.getUserSearchViewProtection(String.valueOf(USVT.getId()));
											if (protectionList != null)
											{
												boolean bIsInProtectionList = false;
												for(int k = 0; k < protectionList.size(); k++) 
												{
		       										UserSearchViewProtectionTable oneProtection = protectionList.get(k);
		       										if(oneProtection != null)
		       										{
		       											String shareUserId = oneProtection.getShareUserId();
		       											String protectIsGroup = oneProtection.getIsGroup();
		       											// A direct share must name the receiver (case
		       											// ignored) and be flagged as a user share, not a
		       											// group share.
		       											if(shareUserId.compareToIgnoreCase(getsView) == 0 && protectIsGroup.compareToIgnoreCase("false") == 0) {
		       												iRet = 1;
		       												bIsInProtectionList = true;
		       												break;
		       											}
		       										}
												}
												if (!bIsInProtectionList)
												{
													// Reached only when no direct share exists: any
													// share to one of the receiver's groups, flagged as
													// a group share, also grants access.
													List<String> userGroups = CUFTools.getGroupForUser(getsView);
													for (String oneGroup : userGroups)
													{
														for(int k = 0; k < protectionList.size(); k++) 
														{
							       									UserSearchViewProtectionTable oneProtection = protectionList.get(k);
							       									if(oneProtection != null)
							       									{
							       										String shareUserId = oneProtection.getShareUserId();
							       										String protectIsGroup = oneProtection.getIsGroup();
							       										if(shareUserId.compareToIgnoreCase(oneGroup) == 0 && protectIsGroup.compareToIgnoreCase("true") == 0) {
							       											iRet = 1;
							       											bIsInProtectionList = true;
							       											break;
							       										}
							       									}
														}
														if (bIsInProtectionList) { break; }
													}
												}
				       							
				       							// No matching share leaves the parameter denied,
				       							// even when a protection list exists.
				       							if (!bIsInProtectionList)
				       							{ 
				       								iRet = -1; 		    
				       							}
											}
											else { iRet = -1; }
										}
									}
									else
									{
										//check the permision to getsView 
									iRet = hasRight(panelType, getsView, false);
									}
									
									// Any value other than -1 counts as granted, both from a share
									// match (1) and from hasRight.
									if (iRet != -1)
									{
										//copy only data about that chosen panel, its meaning
										log.debug("Dodawanie do widoku panelu operacyjnego dla " + getsView + " parametru " + panelName);
																				
										// A fresh object carries only the descriptive fields and
										// no id, so the write phase inserts it as a new parameter
										// under the receiver's panel.
										OperationPanelParametersTable copiedParams = new OperationPanelParametersTable();
																
										//so for user who has premissions, we copy selected params for him
										copiedParams.setName(panelName);
										copiedParams.setType(panelType);
										copiedParams.setParams(panelParams);
										copiedParams.setPosition(panelPosition);
										copiedParams.setIs_count(panelCount);
																
										// First grant for this user starts a list; later grants
										// append to the same list, keeping the giver's parameter
										// order.
										if (oneListOfCopiedParams.get(getsView) == null) 
										{
											List<OperationPanelParametersTable> helpList = new ArrayList<OperationPanelParametersTable>();
											helpList.add(copiedParams);
											oneListOfCopiedParams.put(getsView, helpList);
										}
										else
										{
											List<OperationPanelParametersTable> helpList = new ArrayList<OperationPanelParametersTable>();
											helpList = oneListOfCopiedParams.get(getsView);
											helpList.add(copiedParams);
											oneListOfCopiedParams.put(getsView, helpList);
										}
										// help holds the same list object as
										// oneListOfCopiedParams, so both always agree for this
										// user.
										help.put(getsView, oneListOfCopiedParams.get(getsView));
									}
									else 
									{
										if (panelType.compareToIgnoreCase("myview")==0)
										{
											log.debug("Nie dodano parametru " + panelName + " do widoku panelu operacyjnego ze wzgledu na brak prawa do widoku dla uzytkownika " + getsView);
										}
										else
										{
											// convertRight is used only for the message; for a
											// type with no mapped right it yields an empty string.
											log.debug("Nie dodano parametru " + panelName + " do widoku panelu operacyjnego ze wzgledu na brak prawa " + convertRight(panelType) + " dla uzytkownika " + getsView);
										}
									}
								}
								else if (bIsGroup && uga.doesGroupExist(getsView))
								{
									// Group receiver: every member is checked on their own rights,
									// so members of one group can end up with different parameter
									// sets.
									String[] userTable = uga.getAllUsers(getsView); 
									if (userTable != null)
									{
										for (String user : userTable) 
										{
    										if ( excludedUsersTable != null )
    										{
        										boolean excludedUserFound = false;
        										for (String excludedUser : excludedUsersTable) 
        										{
        											// Exclusion compares names exactly and with case. An
        											// excluded member gets no entry in help and is
        											// therefore left alone in the write phase.
        											if (user.equals(excludedUser)) 
        											{
        									            excludedUserFound = true;
        									            break;
        									        }
        										}
        										if (excludedUserFound) { continue; }
    										}
    										
    										if (panelType.compareToIgnoreCase("myview")==0)
    										{
    											// Reset per member so one member's grant is not
    											// reused for the next.
    											iRet = -1;
    											UserSearchViewTable USVT = dbm.getUserSearchView(panelParams);
    											if (USVT != null)
    											{
    												ArrayList<UserSearchViewProtectionTable> protectionList = dbm.getUserSearchViewProtection(String.valueOf(USVT.getId()));
    												if (protectionList != null)
    												{
    													for(int k = 0; k < protectionList.size(); k++) 
    													{
		       											UserSearchViewProtectionTable oneProtection = protectionList.get(k);
		       											if(oneProtection != null)
		       											{
		       												String shareUserId = oneProtection.getShareUserId();
		       												String isItAGroup = oneProtection.getIsGroup();
		       												if (isItAGroup.compareToIgnoreCase("true")==0)
		       												{
				       											// A group share grants access only if that group
				       											// exists and the member belongs to it; a user share
				       											// must match the member name, ignoring case.
				       											if (uga.doesGroupExist(shareUserId) && uga.doesUserBelongToGroup(shareUserId, user))
		       													{
		       														iRet = 1;
		       														break;
		       													}
		       												}
		       												else if (isItAGroup.compareToIgnoreCase("false")==0)
		       												{
				       											if(shareUserId.compareToIgnoreCase(user) == 0) {
		       														iRet = 1;
		       														break;
		       													}	
		       												} 
		       											}
		       										    // This runs after the match checks, so a match on
		       										    // the last entry breaks out first and keeps iRet =
		       										    // 1. Any earlier miss leaves iRet unchanged until
		       										    // this point. With an empty list, iRet stays at
		       										    // -1.
		       										    if(k==protectionList.size()-1)
		       										    {
		       										    	iRet = -1;
		       											}
		       										}
    												}
    												else { iRet = -1; }
    											}
    										}
    										else
    										{
    											//check the permision to the group member
    										iRet = hasRight(panelType, user, false);
    										}
										
    										// Same rule as for a single user: anything but -1
    										// means the member may see this parameter.
    										if (iRet != -1)
    										{
    											//copy only data about that chosen panel, its meaning
    											log.debug("Dodawanie do widoku panelu operacyjnego dla uzytkownika " + user + " w grupie " + getsView + " parametru " + panelName);
																					
    											OperationPanelParametersTable copiedParams = new OperationPanelParametersTable();
    																	
    											//so for user who has premissions, we copy selected params for him
    											copiedParams.setName(panelName);
    											copiedParams.setType(panelType);
    											copiedParams.setParams(panelParams);
    											copiedParams.setPosition(panelPosition);
    											copiedParams.setIs_count(panelCount);
    																	
    											if (oneListOfCopiedParams.get(user) == null) 
    											{
    												List<OperationPanelParametersTable> helpList = new ArrayList<OperationPanelParametersTable>();
    												helpList.add(copiedParams);
    												oneListOfCopiedParams.put(user, helpList);
    											}
    											else
    											{
    												List<OperationPanelParametersTable> helpList = new ArrayList<OperationPanelParametersTable>();
    												helpList = oneListOfCopiedParams.get(user);
    												helpList.add(copiedParams);
    												oneListOfCopiedParams.put(user, helpList);
    											}
    											// Keyed by the member's own name, which is what the
    											// group write phase looks up.
    											help.put(user, oneListOfCopiedParams.get(user));
    										}
    										else
    										{
    											if (panelType.compareToIgnoreCase("myview")==0)
    											{
    												log.debug("Nie dodano parametru " + panelName + " do widoku panelu operacyjnego ze wzgledu na brak prawa do widoku dla uzytkownika " + user + " w grupie " + getsView);
    											}
    											else
    											{
    												log.debug("Nie dodano parametru " + panelName + " do widoku panelu ze wzgledu na brak prawa " + convertRight(panelType) + " dla uzytkownika " + user + " w grupie " + getsView);
    											}
    										}
										}
									}
								}
							}
							
							// Always true here: a lookup failure that sets it false also leaves
							// foundReceiver false, so this block is never entered.
							if (bContinue)
							{
								//if not group and user (getsView) exist 
								if (!bIsGroup && uga.doesUserExist(getsView))
								{
									try
									{
										// A receiver with no permitted parameters is left
										// completely unchanged, including language, page size,
										// template and default view.
										if (help.get(getsView) != null && help.get(getsView).size()>0)
										{
											boolean addParams = true;
											// Only the receiver's first panel is ever replaced;
											// any further panels are not touched.
											OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(getsView);
											if(operationPanelTable == null)
											{
												//if user (who takes the view) does not have an OP then create it
												//and copy the params
												log.debug("Tworzenie widoku w postaci panelu operacyjnego dla uzytkownika " + getsView);
												// A new panel gets the giver's panel name and
												// description, and is then reread to obtain its id.
												OperationPanelMethods.addOperationPanel(panelOPTName, panelOPTDesc, getsView);
												//take his OP
												operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(getsView);
											}
											else
											{
												List params = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(operationPanelTable.getId());
												// With panel replacement turned off, only an
												// existing panel that already has parameters is
												// protected. A receiver with an empty panel, or with
												// no panel, still gets the copy. When replacement is
												// on, the panel is renamed to the giver's name and
												// description.
												if (!bChangeOP && !params.isEmpty())
												{
													addParams = false;
													log.debug("Na podstawie parametru zadania panel operacyjny dla uzytkownika " + getsView + " nie zostanie zmodyfikowany");
												}
												else
												{ 
													log.debug("Modyfikowanie widoku w postaci panelu operacyjnego dla uzytkownika " + getsView); 
													operationPanelTable.setName(panelOPTName);
													operationPanelTable.setDescription(panelOPTDesc);
													OperationPanelMethods.changeOperationPanel(operationPanelTable);
												}
											}
											
											if(addParams)
											{
												//delete all params of OP First
												Long newID = operationPanelTable.getId();
												// Replace, not merge: every existing parameter is
												// deleted before the permitted copies are inserted.
												// An exception between the two steps leaves the
												// panel partly filled.
												List<OperationPanelParametersTable> paramsToDelete = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(newID);
												if (paramsToDelete != null && paramsToDelete.size() > 0)
												{
													log.debug("Usuwanie istniejacych parametrow panelu operacyjnego dla uzytkownika " + getsView);
													Long deleteID = new Long(-1);
													for(OperationPanelParametersTable oneToDelete : paramsToDelete)
													{
														deleteID = oneToDelete.getId();
														OperationPanelMethods.deleteOperationPanelParameters(deleteID);
													}
												}
												
												//Take all params which user gives
												for(int i=0;i<help.get(getsView).size();i++)
												{
													// Null entries are skipped; the stored position
													// comes from the giver's parameter, not from the
													// list index.
													OperationPanelParametersTable one = help.get(getsView).get(i);
													if(one != null)	
													{
														OperationPanelMethods.addOperationPanelParameters(
														new Long(newID),
																one.getName(),
																one.getType(),
																one.getParams(),
																one.getIs_count(),
																one.getPosition());
													}
												}
											   
												//other default view settings
												dbm.saveUserData(getsView, "language", language);
												// The settings are saved after the parameters, so a
												// failed parameter write also leaves the receiver's
												// settings as they were.
												dbm.saveUserData(getsView, "pageSize", pageSize);
												dbm.saveUserData(getsView, "template", template);
												dbm.saveUserData(getsView, "defaultView", defaultView);
												
												log.debug("Uzytkownik " + getsView + " otrzymal parametry do nowego widoku");
											}
										}
										else 
										{
											log.debug("Panel dla uzytkowinka " + getsView + " nie bedzie modyfikowany, gdyz nie ma dla niego zadnych parametrow");
										}
									}
									catch(Exception e1)
									{
										// The exception is caught here, so one failing receiver
										// marks the run as failed without stopping the other
										// receivers.
										errorOccurs = true;
										log.error(e1.getMessage(), e1);
									}			
								}
								//else if group and is group do the same as for user (getsView)
								else if (bIsGroup && uga.doesGroupExist(getsView))
								{
									// Walks all members again, including excluded ones; they have
									// no help entry and only produce the no-parameters log.
									String[] userTable = uga.getAllUsers(getsView); 
									for (String user : userTable) 
									{
										try
										{
											// Each member is handled exactly like a single user
											// receiver, with the same create, keep or replace
											// choice.
											if (help.get(user) != null && help.get(user).size()>0)
											{
												boolean addParams = true;
												OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(user);
												if(operationPanelTable == null)
												{
													//if user (who takes the view) does not have an OP then create it
													//and copy the params
													log.debug("Tworzenie widoku w postaci panelu operacyjnego dla uzytkownika " + user);
													OperationPanelMethods.addOperationPanel(panelOPTName, panelOPTDesc, user);
													//take his OP
													operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(user);
												}
												else
												{
													List params = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(operationPanelTable.getId());
													if (!bChangeOP && !params.isEmpty())
													{
														addParams = false;
														log.debug("Na podstawie parametru zadania panel operacyjny dla uzytkownika " + user + " nie zostanie zmodyfikowany");
													}
													else
													{ 
														log.debug("Modyfikowanie widoku w postaci panelu operacyjnego dla uzytkownika " + user); 
														operationPanelTable.setName(panelOPTName);
														operationPanelTable.setDescription(panelOPTDesc);
														OperationPanelMethods.changeOperationPanel(operationPanelTable);
													}
												}
												
												if(addParams)
												{
													//delete all params of OP First
													Long newID = operationPanelTable.getId();
													List<OperationPanelParametersTable> paramsToDelete = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(newID);
													if (paramsToDelete != null && paramsToDelete.size() > 0)
													{
														log.debug("Usuwanie istniejacych parametrow panelu operacyjnego dla uzytkownika " + user);
														Long deleteID = new Long(-1);
														for(OperationPanelParametersTable oneToDelete : paramsToDelete)
														{
															deleteID = oneToDelete.getId();
															OperationPanelMethods.deleteOperationPanelParameters(deleteID);
														}
													}
													
													//Take all params which user gives
													for(int i=0;i<help.get(user).size();i++)
													{
														OperationPanelParametersTable one = help.get(user).get(i);
														if(one != null)	
														{
															OperationPanelMethods.addOperationPanelParameters(
															new Long(newID),
																	one.getName(),
																	one.getType(),
																	one.getParams(),
																	one.getIs_count(),
																	one.getPosition());
														}
													}
												   
													//other default view settings
													dbm.saveUserData(user, "language", language);
													dbm.saveUserData(user, "pageSize", pageSize);
													dbm.saveUserData(user, "template", template);
													dbm.saveUserData(user, "defaultView", defaultView);
													
													log.debug("Uzytkownik " + user + " otrzymal parametry do nowego widoku");
												}
											}
											else 
											{
												log.debug("Panel dla uzytkowinka " + user + " nie bedzie modyfikowany, gdyz nie ma dla nigo zadnych parametrow");
											}
										}
										catch(Exception e1)
										{
											// Caught per member, so one member's failure does not
											// stop the remaining members of the group.
											errorOccurs = true;
											log.error(e1.getMessage(), e1);
										}	
									}
									
								}
							}
						}
						else if (!bIsGroup && uga.doesUserExist(getsView) && foundReceiver)
						{

							// The default view is split on underscores: for example "myview_15"
							// gives the type myview and the search view key 15, while "task" gives
							// just the type task.
							String[] splittedDefaultView = defaultView.split("_");
							if(splittedDefaultView[0].compareToIgnoreCase("myview")==0)
							{
								// The second token is the search view key; only the first two
								// tokens are ever used.
								UserSearchViewTable USVT = dbm.getUserSearchView(splittedDefaultView[1]);
								// A missing search view gives no protection list, so the view is
								// not set for this receiver.
								ArrayList<UserSearchViewProtectionTable> protectionList = USVT == null ? null : dbm.getUserSearchViewProtection(String.valueOf(USVT.getId()));
								if (protectionList != null)
								{
									// In this branch a single user receiver is granted only by a
									// share naming that user directly; group shares are not
									// consulted.
									for(int k = 0; k < protectionList.size(); k++) 
									{
       									String shareUserId = protectionList.get(k).getShareUserId();
       									String protectIsGroup = protectionList.get(k).getIsGroup();
       									if(shareUserId.compareToIgnoreCase(getsView) == 0 && protectIsGroup.compareToIgnoreCase("false") == 0) {
       										iRet = 1;
       										break;
       									}
       									// Reaching the last entry without a match confirms the
       									// denial; with an empty list the loop does not run and
       									// iRet keeps its initial -1.
       									if(k==protectionList.size()-1) { iRet = -1; }
									}
								}
								else { iRet = -1; }
							}
							else
							{
								// For example the type task maps through convertRight to
								// System.Workflow.Tasks, which is then checked for the receiver as
								// a user.
								iRet = hasRight(splittedDefaultView[0], getsView, false);
							}    			      			
							
							// Only the four settings are copied; nothing about panels changes in
							// this branch.
							if (iRet != -1)
							{ 
								dbm.saveUserData(getsView, "language", language);
								dbm.saveUserData(getsView, "pageSize", pageSize);
								dbm.saveUserData(getsView, "template", template);
								dbm.saveUserData(getsView, "defaultView", defaultView);
								log.debug("Uzytkownikowi " + getsView + " ustawiono widok o identyfikatorze " + defaultView);
							}
							else{ log.debug("Uzytkownik " + getsView + " nie ma prawa do widoku o identyfikatorze " + defaultView + ". Widok nie zostal dodany");}
						}
						else if (bIsGroup && uga.doesGroupExist(getsView) && foundReceiver)
						{
							
							String[] splittedDefaultView = defaultView.split("_");
							// Unlike the operation panel branch, this loop does not consult the
							// excluded users list.
							String[] userTable = uga.getAllUsers(getsView); 
							for (String user : userTable) 
							{
            					if(splittedDefaultView[0].compareToIgnoreCase("myview")==0)
    							{
	    							UserSearchViewTable USVT = dbm.getUserSearchView(splittedDefaultView[1]);
	    							ArrayList<UserSearchViewProtectionTable> protectionList = USVT == null ? null : dbm.getUserSearchViewProtection(String.valueOf(USVT.getId()));
	    							if (protectionList != null)
	    							{
	    								for(int k = 0; k < protectionList.size(); k++) 
	    								{
		       								String shareUserId = protectionList.get(k).getShareUserId();
		       								String isItAGroup = protectionList.get(k).getIsGroup();
		       								if (isItAGroup.compareToIgnoreCase("true")==0)
		       								{   
		       									// A group share is matched by membership alone; the
		       									// user share test ignores case.
		       									if (uga.doesUserBelongToGroup(shareUserId, user))
		       									{
		       										iRet = 1;
		       										break;
		       									}
		       								}
		       								else if (isItAGroup.compareToIgnoreCase("false")==0)
		       								{   
		       									if(shareUserId.compareToIgnoreCase(user) == 0) {
		       										iRet = 1;
		       										break;
		       									}	
		       								}
	       									// A match breaks out before this line runs, so only a
	       									// full pass without a match ends at -1.
	       									if(k==protectionList.size()-1) { iRet = -1; }  
	       								}
	    							}
	    							else { iRet = -1; }
    							}
    							else
    							{
    								// Each member's own rights are checked as a user, not the
    								// group's rights.
    								iRet = hasRight(splittedDefaultView[0], user, false);
    							}    			      			
            					
            					if (iRet != -1)
            					{ 
            						dbm.saveUserData(user, "language", language);
            						dbm.saveUserData(user, "pageSize", pageSize);
            						dbm.saveUserData(user, "template", template);
            						dbm.saveUserData(user, "defaultView", defaultView);
            						log.debug("Uzytkownikowi " + user + " ustawiono widok o identyfikatorze " + defaultView);
            					}
            					else{ log.debug("Uzytkownik " + user + " nie ma prawa do widoku o identyfikatorze " + defaultView + ". Widok nie zostal dodany");}
            				}
						}
						
						// Inside this block errorOccurs can only come from an exception caught
						// during a write, so the failure message means some write threw.
						if (!errorOccurs)
						{
							if (!bIsGroup) { log.debug("Proces ustawiania widokow na podstawie praw dla uzytkownika " + getsView + " zakonczony"); }
							else { log.debug("Proces ustawianie widokow na podstawie praw dla grupy " + getsView + " zakonczony"); }
						}
						else 
						{
							if (!bIsGroup) { log.debug("Ustawianie widokow dla uzytkownika " + getsView + " nie przebieglo pomyslnie"); }
							else { log.debug("Ustawianie widokow dla grupy " + getsView + " nie przebieglo pomyslnie"); }
							
						}
					} 
					else if (!foundUser && !foundReceiver)
					{
						// Both giver and receiver failed to resolve; this also covers a group flag
						// that does not match the receiver's actual kind.
						log.debug("Podane parametry dostawcy i odbiorcy widoku nie odnosza sie ani do uzytkownika, ani do grupy lub zle okreslono parametr czy jest to grupa. Nalezy poprawic parametry wywolania zadania. Koniec procesu ustawiania widoku dla dostawcy widoku " + givesView +  " i odbiorcy widoku " + getsViewTable[receiverIndex]);
					}
					else 
					{
						// Separate messages so a half-failed call shows which side was wrong; both
						// can be logged together.
						if (!foundUser) { log.debug("Podany parametr dostawcy widoku nie odnosi sie ani do uzytkownika, ani do grupy. Nalezy poprawic parametry wywolania zadania. Koniec procesu ustawiania widoku dla dostawcy widoku " + givesView +  " i odbiorcy widoku " + getsViewTable[receiverIndex]); }
						else if (Tools.isNullOrEmpty(userForGettingPanel)) { log.debug("Podany parametr dostawcy widoku nie odnosi sie ani do uzytkownika, ani do grupy. Nalezy poprawic parametry wywolania zadania. Koniec procesu ustawiania widoku dla dostawcy widoku " + givesView +  " i odbiorcy widoku " + getsViewTable[receiverIndex]); }
						if (!foundReceiver) { log.debug("Podany parametr odbiorcy widoku nie odnosi sie ani do uzytkownika, ani do grupy lub zle okreslono parametr czy jest to grupa. Nalezy poprawic parametry wywolania zadania. Koniec procesu ustawiania widoku dla dostawcy widoku " + givesView +  " i odbiorcy widoku " + getsViewTable[receiverIndex]); }
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// An exception not caught further in, for example a null task parameter, ends the
			// loop, so the remaining receivers are skipped.
			log.error(e.getMessage(), e);
		}
		long stopTime = (new Date()).getTime();


   		// Always logged, whether or not the run succeeded.
   		log.debug("Czas wykonywania zadania zaplanowanego setView: " + CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	//METHOD FOR CHECK RIGHTS
    private static int hasRight(String sRight, String sWho, boolean isGroup)
    {
    	// Turns a view type into a named right and asks Authorization about it. It returns -1 for
    	// an unknown type or on an exception, and otherwise returns checkRight's result unchanged.
    	// Callers treat any value other than -1 as granted.
    	log.trace("*******************hasRight(sRight=" + sRight + ", sWho="+ sWho + ", isGroup="+ String.valueOf(isGroup) +")************************");
    	// Starts denied, so both the unknown-type path and the exception path return -1.
    	int iRet = -1;
    	
		try 
		{
			String sRightType = convertRight(sRight);
	    	// An empty mapping means the view type has no known right, so no check is made.
	    	if(!Tools.isNullOrEmpty(sRightType)) 
	    	{
				// Callers always pass isGroup false, so each user is checked individually, even
				// when acting for a group.
				iRet = Authorization.checkRight(sRightType, sWho, isGroup, false);
	    	}
	    	else{ log.debug("Nieznane prawo dla znacznika widoku " + sRight); }
		} 
		catch (Exception e) 
		{
			// The exception is logged but not rethrown, so a failed check is seen only as a
			// denial.
			log.error(e.getMessage(), e);
		}
	    
		return iRet;
    }
    
    //METHOD FOR CONVERT VIEW TYPE TO PERMISSION RIGHT
    private static String convertRight(String sRight)
    {
    	// Maps a view type to a right name by case-insensitive matches; an unknown type yields an
    	// empty string.
    	log.trace("*******************convertRight(String)************************");
    	String sRightType = "";
  		// The names are distinct, so at most one branch assigns. Several aliases share a right:
  		// for example process and createprocess both give System.Workflow.Processes.create, and
  		// docclass and docclasses both give System.Archive.DocClasses.
  		if (sRight.compareToIgnoreCase("admin")==0) { sRightType="System.Admin"; }
       	if (sRight.compareToIgnoreCase("task")==0) { sRightType="System.Workflow.Tasks"; }
       	if (sRight.compareToIgnoreCase("createprocess")==0 || sRight.compareToIgnoreCase("process")==0) { sRightType="System.Workflow.Processes.create"; }
       	if (sRight.compareToIgnoreCase("archive")==0) { sRightType="System.Archive"; }
       	if (sRight.compareToIgnoreCase("docclass")==0 || sRight.compareToIgnoreCase("docclasses")==0) { sRightType="System.Archive.DocClasses"; }
       	if (sRight.compareToIgnoreCase("links")==0 || sRight.compareToIgnoreCase("link")==0) { sRightType="System.Archive.Links"; }
       	if (sRight.compareToIgnoreCase("calendar")==0) { sRightType="System.Workflow.Calendar"; }
       	if (sRight.compareToIgnoreCase("searchprocess")==0) { sRightType="System.Workflow.Processes.view"; }
       	if (sRight.compareToIgnoreCase("stats")==0) { sRightType="System.Workflow.Processes.stats"; }
       	// The empty result is what makes hasRight skip the check and deny.
       	return sRightType;
    }
}

package com.valdador.pwfl.xpdl.internal;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.xpdl.XpdlPackageValidator;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.util.AcceptedFormElems;
import com.valdador.pwfl.xpdl.util.Application;
import com.valdador.pwfl.xpdl.util.ApplicationParameter;
import com.valdador.pwfl.xpdl.util.ForbiddenWords;
import com.valdador.pwfl.xpdl.util.FormalParameter;
import com.valdador.pwfl.xpdl.util.Transition;
import com.valdador.pwfl.xpdl.util.ValidationErrorLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa zawierająca metody do walidowania pakietu XPDL. 
 */
@Service("xpdlPackageValidator")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class XpdlPackageValidatorImpl implements XpdlPackageValidator {
	
	/**
	 * Mapa połączeń wchodzących gdzie kluczem jest identyfikator procesu, 
	 * a wartością kolekcja identyfikatorów zadań.
	 */
	private HashMap<String, Set<String>> inConnections;
	
	/**
	 * Mapa połączeń wychodzących gdzie kluczem jest identyfikator procesu, 
	 * a wartością kolekcja identyfikatorów zadań.
	 */
	private HashMap<String, Set<String>> outConnections;
	
	/**
	 * Mapa wyjątków, gdzie kluczem jest identyfikator zadania, a wartością
	 * liczba wyjątków, na które zadanie reaguje. 
	 */
	private HashMap<String, Integer> exceptions;
	
	/**
	 * Mapa ról uczestników procesu, gdzie kluczem jest identyfikator roli,
	 * a wartością jej typ. 
	 */
	private HashMap<String, String> xpdlParticipants;
	
	/**
	 * Kolekcja identyfikatorów procesów obecnych w systemie. Weryfikowane  
	 * pod kątem duplikacji. 
	 */
	private Set<String> systemProcesses;
	
	/**
	 * Mapa aplikacji wraz z ich parametrami na poziomie pakietu, 
	 * a więc w kontekście wszystkich procesów w pakiecie. Przy każdym procesie
	 * kopiowane są wszystkie aplikacje pakietu. 
	 */
	private HashMap<String, Application> packageApps;
	
	/**
	 * Mapa aplikacji wraz z ich parametrami na poziomie procesu. 
	 */
	private HashMap<String, Application> processApps;
	
	/**
	 * Mapa wszystkich połączeń w procesie, bez względu na to czy wchodzące 
	 * czy wychodzące. 
	 */
	private HashMap<String, Transition> processTransitions;
	
	/**
	 * Mapa parametrów formalnych procesu. 
	 */
	private HashMap<String, FormalParameter> processFormalParameters;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(Document xpdl) throws XpdlPackageValidationException {	
		// Runs the whole check for one package and throws on the first rule broken. The bean is
		// prototype-scoped, and all fields below are filled during this one call, so state from an
		// earlier package is never read.
		validatePackage(xpdl);
	}
	
	/**
	 * Rozpoczyna walidację poprzez pobranie informacji o procesach obecnych
	 * w systemie, następnie zasila mapę ról uczestników pakietu. Dalej zbiera
	 * wszystkie aplikacje z pakietu. Na końcu przeprowadza walidację procesów w pakiecie.
	 *
	 * @param xpdl reprezentacja pakietu w strukturze Document.
	 * @throws XpdlPackageValidationException w przypadku, gdy walidacja nie zostanie
	 * zakończona powodzeniem. 
	 */
	private void validatePackage(Document xpdl) throws XpdlPackageValidationException {
		// Only the first xpdl:Package element is used. Its Id is needed before anything else, so
		// processes from this same package can be left out of the duplicate check.
		Node packageNode = xpdl.getElementsByTagName("xpdl:Package").item(0);
		Element packageEl = (Element)packageNode;
		String packageId = packageEl.getAttribute("Id");
		
		// pobierz identyfikatory procesów obecnych w systemie
		systemProcesses = getSystemProcesses(packageId);
		
		// zasil mapę ról uczestników
		xpdlParticipants = new HashMap<String, String>();
		// Package-level roles go in first. validateProcessRoles later adds each process's own
		// participants to the same map, and a process participant with the same Id replaces the
		// package entry.
		validatePackageRoles(packageEl);
		
		// zbierz aplikacje zdefiniowane w pakiecie
		validatePackageApplications(packageEl);
		
		// walidacja procesów
		validateProcesses(packageEl);
	}
	
	/**
	 * Pobiera identyfikatory procesów zapisane w systemie. 
	 *
	 * @param packageId identyfikator walidowanego pakietu
	 * @return kolekcja identyfikatorów procesów zapisanych w systemie
	 */
	private Set<String> getSystemProcesses(String packageId) {
		Set<String> processes = new HashSet<String>();
		
		// The engine's loaded processes are reached through getParent().getParent(), which leads
		// from a WorkflowProcess to its Package. Only the package Id is compared, not the version.
		List<WorkflowProcess> loadedProcesses = XpdlPackageManager.getInstance().getAllWorkflowProcesses();
		if (CollectionUtils.isNotEmpty(loadedProcesses)) {
			for (WorkflowProcess wp : loadedProcesses) {
				org.enhydra.shark.xpdl.elements.Package pack = (org.enhydra.shark.xpdl.elements.Package)wp.getParent().getParent();
				// uwzględnij w procesach systemowych tylko te, które nie pochodzą 
				// z walidowanego pakietu gdyż ten istnieć jeszcze w systemie nie musi
				if (!StringUtils.equals(packageId, pack.getId())) {
					// Processes of the package being validated are skipped. This lets a package be
					// uploaded again without its own processes counting as duplicates. A process
					// Id used by any other loaded package still fails.
					processes.add(wp.getId());
				}
			}
		}
		
		return processes;
	}
	
	/**
	 * Zbiera informacje o rolach uczestników procesów dostępnych w pakiecie. 
	 * Informacje są następnie wykorzystywane podczas ustalania typu uczestnika
	 * wskazanego jako wykonawca zadania. 
	 *
	 * @param pack element pakietu XPDL
	 */
	private void validatePackageRoles(Element pack) throws XpdlPackageValidationException {
		NodeList children = pack.getChildNodes();
		if (isNodeListEmpty(children)) {
			return;
		}
		for (int i = 0; i < children.getLength(); ++i) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)n;
				// Only direct element children named xpdl:Participants are read here. Participants
				// declared inside a WorkflowProcess are collected per process by
				// validateProcessRoles.
				if (child.getNodeName().equalsIgnoreCase("xpdl:Participants")) {
					NodeList participants = child.getElementsByTagName("xpdl:Participant");
					if (isNodeListEmpty(participants)) {
						// This return ends the whole method, not just this block, when the first
						// Participants block is empty.
						return;
					}
					for (int j = 0; j < participants.getLength(); ++j) {
						Node participant = participants.item(j);
						Element p = (Element)participant;
						NodeList participantType = p.getElementsByTagName("xpdl:ParticipantType");
						// Each participant is expected to have an xpdl:ParticipantType. Its Type
						// attribute, such as SYSTEM or ROLE, later decides whether an activity
						// needs an application or a form.
						Element pt = (Element)participantType.item(0);
						xpdlParticipants.put(p.getAttribute("Id"), pt.getAttribute("Type"));
					}
				}
			}
		}
	}
	

	/**
	 * Sprawdza czy podana lista XML zawiera element lub elementy potomne.
	 *
	 * @param nodeList lista XML do sprawdzenia
	 * @return true, jeśli lista XML nie zawiera żadnego elementu
	 */
	private boolean isNodeListEmpty(NodeList nodeList) {
		// Both null and a list of length zero count as empty, so callers can treat either the same
		// way.
		return nodeList == null || nodeList.getLength() == 0;
	}
	
	/**
	 * Zbiera wszystkie aplikacje dostępne w pakiecie wraz z ich 
	 * parametrami. Dane są potrzebne podczas walidowania każdego procesu, 
	 * który wskazuje jakąś aplikację - zostaną do niego skopiowane wszystkie 
	 * aplikacje pakietu i dla każdej aplikacji zostaną zweryfikowane parametry. 
	 *
	 * @param pack element pakietu XPDL
	 */
	private void validatePackageApplications(Element pack) {
		// The map is rebuilt on every call. validateProcessApplications copies it, so it must
		// exist before any process is checked.
		packageApps = new HashMap<String, Application>();
		
		NodeList children = pack.getChildNodes();
		if (isNodeListEmpty(children)) {
			return;
		}
		for (int i = 0; i < children.getLength(); ++i) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)n;
				if (child.getNodeName().equalsIgnoreCase("xpdl:Applications")) {
					NodeList appsList = child.getElementsByTagName("xpdl:Application");
					if (isNodeListEmpty(appsList)) {
						return;
					}
					for (int j = 0; j < appsList.getLength(); ++j) {
						Element app = (Element)appsList.item(j);
						NodeList appFormalParamsList = app.getElementsByTagName("xpdl:FormalParameter");
						// getElementsByTagName returns a list rather than null, so every package
						// application is kept, including those with zero parameters, as at the
						// process level.
						if (appFormalParamsList == null) {
							continue;
						}
						String appId = app.getAttribute("Id");
						
						Application application = new Application();
						application.setId(appId);
						application.setName(app.getAttribute("Name"));
						// The declared parameter count is stored separately from the list.
						// validateActivityApplication compares it with the number of actual
						// parameters a tool passes.
						application.setNoOfParams(appFormalParamsList.getLength());
						
						for (int k = 0; k < appFormalParamsList.getLength(); ++k) {
							Element appFormalParam = (Element)appFormalParamsList.item(k);
							ApplicationParameter applicationParameter = new ApplicationParameter();
							applicationParameter.setId(appFormalParam.getAttribute("Id"));
							applicationParameter.setMode(appFormalParam.getAttribute("Mode"));
							// Parameters are added in document order. validateActivityApplication
							// matches actual parameters to them by position, so the order matters.
							application.addParam(applicationParameter);
						}
						packageApps.put(appId, application);
					}
				}
			}
		}
	}
	
	/**
	 * Pobiera listę procesów zawartych w pakiecie XPDL i waliduje każdy z nich. 
	 *
	 * @param packageEl reprezentacja pakietu w postaci struktury XML.
	 * @throws XpdlPackageValidationException w przypadku, gdy w pakiecie brak
	 * procesów lub walidacja procesu się nie powiedzie. 
	 */
	private void validateProcesses(Element packageEl) throws XpdlPackageValidationException {
		// getElementsByTagName searches all descendants of the package, so every WorkflowProcess
		// is found no matter how deeply it is nested. validateSubflow uses the same list to look
		// up subprocess definitions.
		NodeList workflowProcesses = packageEl.getElementsByTagName("xpdl:WorkflowProcess");
		if (isNodeListEmpty(workflowProcesses)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Żaden proces nie został dodany do pakietu.");
			ve.setErrorLevel(ValidationErrorLevel.GLOBAL);
			ve.setMessageBundleKey("xpdl.validation.no_process_in_package");
			throw ve;
		}
		// The connection maps are created once per package and keyed by process Id. exceptions,
		// processTransitions and processFormalParameters are reset for each process below.
		inConnections = new HashMap<String, Set<String>>();
		outConnections = new HashMap<String, Set<String>>();
		for (int i = 0; i < workflowProcesses.getLength(); ++i) {
			Node workflowProcess = workflowProcesses.item(i);
			Element wp = (Element)workflowProcess;
			String processDefId = wp.getAttribute("Id");
			inConnections.put(processDefId, new HashSet<String>());
			outConnections.put(processDefId, new HashSet<String>());
			exceptions = new HashMap<String, Integer>();
			processTransitions = new HashMap<String, Transition>();
			processFormalParameters = new HashMap<String, FormalParameter>();
			
			// This order matters. Transitions must be split up before validateTerminations adds
			// the start and end links to the same sets, and validateActivities runs last because
			// it reads every map filled by the earlier steps.
			decomposeTransitions(wp, processDefId);
			validateProcessDuplication(wp, processDefId);
			validateProcessRoles(wp, processDefId);
			validateTerminations(wp, processDefId);
			validateProcessApplications(wp);
			validateFormalParameters(wp, processDefId);
			validateDataFields(wp, processDefId);
			validateActivities(workflowProcesses, wp, processDefId);
		}
	}
	
	/**
	 * Analizuje połączenia procesu XPDL, dzieląc je na wchodzące i wychodzące
	 * dla każdego zadania. Dodatkowo, znajduje połączenia wyjątków
	 * i określa ile wyjątków zostało użytych dla podanego zadania. 
	 *
	 * @param wp element informacji o procesie z pakietu
	 * @param processDefId identyfikator procesu
	 */
	private void decomposeTransitions(Element wp, String processDefId) {
		// Every transition in the process is collected, including those nested deeper in the
		// element.
		NodeList transitions = wp.getElementsByTagName("xpdl:Transition");
		if (isNodeListEmpty(transitions)) {
			return;
		}
		Set<String> in = new HashSet<String>();
		Set<String> out = new HashSet<String>();
		for (int i = 0; i < transitions.getLength(); ++i) {
			Node transition = transitions.item(i);
			Element t = (Element)transition;
			String transitionId = t.getAttribute("Id");
			String from = t.getAttribute("From");
			String to = t.getAttribute("To");
			
			Transition tr = new Transition();
			tr.setId(transitionId);
			
			// DOM getAttribute returns an empty string for a missing attribute, so this branch is
			// taken for every transition. A transition without From or To then adds an empty Id to
			// the sets.
			if (from != null && to != null) {
				tr.setFrom(from);
				tr.setTo(to);
				// An activity counts as having incoming flow if it is the To of any transition,
				// and outgoing flow if it is the From of any transition.
				in.add(to);
				out.add(from);
				NodeList transitionConditions = t.getElementsByTagName("xpdl:Condition");
				if (isNodeListEmpty(transitionConditions)) {
					processTransitions.put(transitionId, tr);
					continue;
				}
				Node transitionCondition = transitionConditions.item(0);
				Element tc = (Element)transitionCondition;
				String conditionType = tc.getAttribute("Type");
				if (conditionType == null)
					conditionType = "";
				if (conditionType.equalsIgnoreCase("EXCEPTION")) {
					// Exception transitions are counted per source activity. For example, two
					// EXCEPTION transitions leaving act1 store act1 -> 2, and
					// validateActivityDeadlines then expects exactly two deadlines on act1.
					Integer iValue = exceptions.get(from);
					if (iValue == null) {
						exceptions.put(from, 1);
					} else {
						exceptions.put(from, ++iValue);
					}
				}
				
				// The type is stored for every transition that has a condition. A transition
				// without a condition gets no type and leaves the method earlier.
				tr.setType(conditionType);
				if (!conditionType.equalsIgnoreCase("CONDITION")) {
					processTransitions.put(transitionId, tr);
					continue;
				}
								
				// jeśli jest to połączenie warunkowe to pobierz warunek
				String condition = "";
				NodeList childNodes = tc.getChildNodes();
				if (!isNodeListEmpty(childNodes)) {
					// Only the first child node's value is taken as the condition text. If the
					// Condition element has no children, the condition stays an empty string, and
					// validateTransitionConditions treats that as missing for XOR splits.
					condition = childNodes.item(0).getNodeValue();
				}
									
				tr.setCondition(condition);
				processTransitions.put(transitionId, tr);
			} else {
				processTransitions.put(transitionId, tr);
			}
		}
		// The per-process sets were created in validateProcesses. Adding to them, rather than
		// replacing them, keeps them shared with the start and end links added later.
		inConnections.get(processDefId).addAll(in);
		outConnections.get(processDefId).addAll(out);
	}
	
	/**
	 * Sprawdza duplikację identyfikatorów procesów, tzn. czy proces o
	 * podanym identyfikatorze nie istnieje już w systemie.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku, gdy proces o podanym identyfikatorze
	 * istnieje już w systemie. 
	 */
	private void validateProcessDuplication(Element wp, String processDefId) throws XpdlPackageValidationException {
		// systemProcesses holds only processes from other packages, so this fails only when
		// another package already defines the same process Id.
		if (systemProcesses.contains(processDefId)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Proces o podanym identyfikatorze istnieje już w systemie.");
			ve.setErrorLevel(ValidationErrorLevel.PROCESS);
			ve.setMessageBundleKey("xpdl.validation.duplicate_process");
			ve.setProcessDefId(processDefId);
			throw ve;			
		}
	}
	
	/**
	 * Sprawdza istnienie roli uczestnika w procesie i zapisuje typy uczestników procesu.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku, gdy nie znaleziono żadnego
	 * uczestnika w procesie. 
	 */	
	private void validateProcessRoles(Element wp, String processDefId) throws XpdlPackageValidationException {
		boolean bThrowNoRolesError = false;
		// This searches all descendants of the process, so participants are found wherever they
		// sit inside it.
		NodeList participants = wp.getElementsByTagName("xpdl:Participant");
		if (isNodeListEmpty(participants)) {
			// sprawdź czy istnieje extended attribute z nazwą: JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER
			NodeList extAttrs = wp.getElementsByTagName("xpdl:ExtendedAttribute");
			if (!isNodeListEmpty(extAttrs)) {							
				for (int i = 0; i < extAttrs.getLength(); ++i) {
					Node extAttr = extAttrs.item(i);
					Element ea = (Element)extAttr;
					String eaName = ea.getAttribute("Name");
					// When the process declares no participants, a non-empty
					// JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER attribute is taken to mean the roles
					// come from elsewhere, so no error is raised. An empty value means there
					// really are no participants.
					if (eaName != null && eaName.equalsIgnoreCase("JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER")) {
						String eaValue = ea.getAttribute("Value");
						// pusta kolejność uczestników oznacza brak uczestników procesu
						if (StringUtils.isEmpty(eaValue)) {
							bThrowNoRolesError = true;
						}
						break;
					}
				}
			} else {
				// With no participants and no ExtendedAttribute element at all, the process is
				// rejected. If ExtendedAttribute elements exist but none has that name, the flag stays
				// false and validation goes on.
				bThrowNoRolesError = true;
			}
		}
		
		if (bThrowNoRolesError) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak uczestników procesu.");
			ve.setErrorLevel(ValidationErrorLevel.PROCESS);
			ve.setMessageBundleKey("xpdl.validation.no_process_participants");
			ve.setProcessDefId(processDefId);
			throw ve;
		}
		
		// The loop runs zero times when the error was skipped above because of a non-empty
		// participant order.
		for (int i = 0; i < participants.getLength(); ++i) {
			Node participant = participants.item(i);
			Element p = (Element)participant;
			NodeList participantType = p.getElementsByTagName("xpdl:ParticipantType");
			Element pt = (Element)participantType.item(0);
			xpdlParticipants.put(p.getAttribute("Id"), pt.getAttribute("Type"));
		}		
	}
	
	/**
	 * Sprawdza czy proces posiada rozpoczęcie oraz przynajmniej jedno zakończenie i czy 
	 * każde z nich posiada połączenie.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku, gdy nie znaleziono rozpoczęcia lub zakończenia 
	 * lub znaleziono je bez połączenia. 
	 */	
	private void validateTerminations(Element wp, String processDefId) throws XpdlPackageValidationException {
		// The singular tag xpdl:ExtendedAttribute is searched across the whole process. A process
		// may have several end markers, and each one is checked for a connection.
		NodeList extAttrs = wp.getElementsByTagName("xpdl:ExtendedAttribute");			
		boolean bHasStart = false;
		boolean bHasStop = false;
		for (int i = 0; i < extAttrs.getLength(); ++i) {
			Node extAttr = extAttrs.item(i);
			Element ea = (Element)extAttr;
			String nameAttrValue = ea.getAttribute("Name");
			// The names are compared exactly and are case-sensitive, unlike most other name checks
			// in this class.
			if (nameAttrValue != null && nameAttrValue.compareTo("JaWE_GRAPH_START_OF_WORKFLOW") == 0) {
				isTerminationConnected(wp, processDefId, ea, true);				
				bHasStart = true;
			} else {
				if (nameAttrValue != null && nameAttrValue.compareTo("JaWE_GRAPH_END_OF_WORKFLOW") == 0) {
					isTerminationConnected(wp, processDefId, ea, false);
					bHasStop = true;
				}
			}
		}
		if (!bHasStart) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak rozpoczęcia procesu.");
			ve.setErrorLevel(ValidationErrorLevel.PROCESS);
			ve.setMessageBundleKey("xpdl.validation.no_process_start");
			ve.setProcessDefId(processDefId);
			throw ve;			
		}
		if (!bHasStop) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak zakończenia procesu.");
			ve.setErrorLevel(ValidationErrorLevel.PROCESS);
			ve.setMessageBundleKey("xpdl.validation.no_process_stop");
			ve.setProcessDefId(processDefId);
			throw ve;							
		}
	}

	/**
	 * Sprawdza czy zakończenie (wejściowe lub wyjściowe) odwołuje się 
	 * do ustalonego zadania.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @param ea informacje o rozszerzeniu zakończenia
	 * @param bIsStart czy jest to zakończenie wejściowe
	 * @throws XpdlPackageValidationException w przypadku, gdy zaobserwowano zakończenie
	 * bez dołączonego zadania. 
	 */
	private void isTerminationConnected(Element wp, String processDefId, Element ea, boolean bIsStart) throws XpdlPackageValidationException {
		String valueAttrValue = ea.getAttribute("Value");
		// The Value holds comma-separated key=value pairs, and only the CONNECTING_ACTIVITY_ID
		// pair is read.
		String[] definitions = valueAttrValue.split(",");
		for (String def: definitions) {
			// The -1 limit keeps a trailing empty string. For example, "CONNECTING_ACTIVITY_ID="
			// splits into two parts, the second one empty, so index 1 exists and the "not
			// connected" error can be raised. A pair with no '=' would have only one part, but it
			// can match the key only if it lacks the '='.
			String[] equalSplit = def.split("=", -1);
			if (equalSplit[0].compareTo("CONNECTING_ACTIVITY_ID") == 0) {
				String connectingActivityId = equalSplit[1];
				if (connectingActivityId.compareTo("") == 0) {
					String message = "";	
					String messageBundleKey = "";
					if (bIsStart) {
						message = "Rozpoczęcie procesu nie posiada połączenia.";
						messageBundleKey = "xpdl.validation.no_transition_for_process_start";
					} else {
						message = "Przynajmniej jedno z zakończeń procesu nie posiada połączenia.";
						messageBundleKey = "xpdl.validation.no_transition_for_process_stop";
					}
					
					XpdlPackageValidationException ve = new XpdlPackageValidationException(message);
					ve.setErrorLevel(ValidationErrorLevel.PROCESS);
					ve.setMessageBundleKey(messageBundleKey);
					ve.setProcessDefId(processDefId);
					
					throw ve;
				} else {
					if (bIsStart) {
						// A start marker gives its activity an incoming connection, and an end
						// marker gives its activity an outgoing one. This way the first and last
						// activities pass validateActivityConnection.
						inConnections.get(processDefId).add(connectingActivityId);
					} else {
						outConnections.get(processDefId).add(connectingActivityId);
					}
					// Only the first CONNECTING_ACTIVITY_ID pair is used. If the attribute has no
					// such pair, nothing is checked or added.
					return;
				}
			}
		}
	}
	
	/**
	 * Zbiera aplikacje dostępne w procesie (aplikacje pakietu oraz aplikacje
	 * zdefiniowane w procesie) wraz z ich parametrami.
	 *
	 * @param wp informacje o walidowanym procesie
	 */
	private void validateProcessApplications(Element wp) {
		// Package applications are copied into a new map, so process-level applications added
		// below do not appear in the package map seen by later processes. A process application
		// with the same Id replaces the package one for this process only.
		processApps = (packageApps != null) ? new HashMap<String, Application>(packageApps) : new HashMap<String, Application>();
		
		NodeList appsList = wp.getElementsByTagName("xpdl:Application");
		if (isNodeListEmpty(appsList)) {
			return;
		}
		for (int i = 0; i < appsList.getLength(); ++i) {
			Element app = (Element)appsList.item(i);
			NodeList appFormalParamsList = app.getElementsByTagName("xpdl:FormalParameter");
			// getElementsByTagName returns a list rather than null, so every process-level
			// application is kept, including those with zero parameters.
			if (appFormalParamsList == null) {
				continue;
			}
			
			String appId = app.getAttribute("Id");
			
			Application application = new Application();
			application.setId(appId);
			application.setName(app.getAttribute("Name"));
			application.setNoOfParams(appFormalParamsList.getLength());
			
			for (int j = 0; j < appFormalParamsList.getLength(); ++j) {
				Element appFormalParam = (Element)appFormalParamsList.item(j);
				ApplicationParameter applicationParameter = new ApplicationParameter();
				applicationParameter.setId(appFormalParam.getAttribute("Id"));
				applicationParameter.setMode(appFormalParam.getAttribute("Mode"));
				application.addParam(applicationParameter);
			}
			processApps.put(appId, application);
		}
	}	
	
	/**
	 * Sprawdza formalne parametry procesu.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku, gdy znaleziony identyfikator parametru 
	 * formalnego jest zabroniony. 
	 */
	private void validateFormalParameters(Element wp, String processDefId) throws XpdlPackageValidationException {
		NodeList fpsList = wp.getElementsByTagName("xpdl:FormalParameters");
		if (isNodeListEmpty(fpsList)) {
			return;
		}
		// Only the first FormalParameters block is read. Because the search covers all
		// descendants, this may also be one nested under an application inside the process.
		Element fps = (Element)fpsList.item(0);
		NodeList formalParamsList = fps.getElementsByTagName("xpdl:FormalParameter");
		if (isNodeListEmpty(formalParamsList)) {
			return;
		}
		for (int i = 0; i < formalParamsList.getLength(); ++i) {
			Element formalParam = (Element)formalParamsList.item(i);
			String formalParamId = formalParam.getAttribute("Id");
			
			// A forbidden Id stops validation right away. The error carries the variable Id so the
			// caller can point to it.
			if (ForbiddenWords.isForbidden(formalParamId)) {				
				XpdlPackageValidationException ve = new XpdlPackageValidationException("Parametr formalny posiada zabroniony identyfikator.");
				ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
				ve.setMessageBundleKey("xpdl.validation.forbidden_id_for_formal_parameter");
				ve.setProcessDefId(processDefId);
				ve.setVariableId(formalParamId);
				throw ve;
			}
			
			FormalParameter fp = new FormalParameter();
			fp.setId(formalParamId);
			fp.setMode(formalParam.getAttribute("Mode"));
			
			// Parameters are keyed by Id. validateActivityApplication looks them up by the text of
			// each actual parameter to find the one named transaction.
			processFormalParameters.put(formalParamId, fp);
		}
	}
	
	/**
	 * Sprawdza identyfikatory zmiennych procesu oraz definicje list dynamicznych.
	 *
	 * @param wp informacje o walidowanym procesie
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku niepoprawnego zdefiniowania zmiennej 
	 * lub listy dynamicznej 
	 */	
	private void validateDataFields(Element wp, String processDefId) throws XpdlPackageValidationException {
		NodeList dfsList = wp.getElementsByTagName("xpdl:DataFields");
		if (isNodeListEmpty(dfsList)) {
			return;
		}
		Element dfs = (Element)dfsList.item(0);
		// Only DataFields from the first block are checked.
		NodeList dataFieldsList = dfs.getElementsByTagName("xpdl:DataField");
		if (isNodeListEmpty(dataFieldsList)) {
			return;
		}
		
		for (int i = 0; i < dataFieldsList.getLength(); ++i) {
			Element dataField = (Element)dataFieldsList.item(i);
			String dataFieldId = dataField.getAttribute("Id");
			
			if (ForbiddenWords.isForbidden(dataFieldId)) {
				XpdlPackageValidationException ve = new XpdlPackageValidationException("Zmienna procesu posiada zabroniony identyfikator.");
				ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
				ve.setMessageBundleKey("xpdl.validation.forbidden_id_for_process_variable");
				ve.setProcessDefId(processDefId);
				ve.setVariableId(dataFieldId);
				throw ve;
			}
			
			NodeList extAttrs = dataField.getElementsByTagName("xpdl:ExtendedAttributes");
			
			if (!isNodeListEmpty(extAttrs)) {
				Element extAttrsElem = (Element)extAttrs.item(0);
				NodeList extAttrList = extAttrsElem.getElementsByTagName("xpdl:ExtendedAttribute");
				if (isNodeListEmpty(extAttrList)) {
					continue;
				}
				for (int j = 0; j < extAttrList.getLength(); ++j) {
					Element extAttr = (Element)extAttrList.item(j);
					String extAttrName = extAttr.getAttribute("Name");
					// The name is matched exactly against DATA_CHOOSER. Other extended attributes
					// on a data field are ignored.
					if (StringUtils.equals(extAttrName, "DATA_CHOOSER")) {
						validateDataChooser(extAttr, processDefId, dataFieldId);
					}
				}
			}
			
		}
	}

	
	/**
	 * Sprawdza czy definicja kryteriów formularza listy dynamicznej nie zawiera przecinka.
	 *
	 * @param extAttr informacje o rozszerzeniu listy dynamicznej
	 * @param processDefId identyfikator procesu
	 * @param dataFieldId identyfikator list dynamicznej
	 * @throws XpdlPackageValidationException w przypadku, gdy opcja formCriteria
	 * zawiera przecinek  
	 */
	private void validateDataChooser(Element extAttr, String processDefId, String dataFieldId) throws XpdlPackageValidationException {
		String extAttrValue = extAttr.getAttribute("Value");

		// The value is read as one key=value option per line.
		String[] extAttrValueSplit = extAttrValue.split("\n");
		
		for (String oneExtAttrValue : extAttrValueSplit) {
			// Without a limit, trailing empty parts are dropped. So "formCriteria=" yields one
			// part and is skipped, while "formCriteria=a,b" yields two parts and fails on the
			// comma.
			String[] configOption = oneExtAttrValue.split("=");
			if (CollectionUtils.size(configOption) > 1) {
				if (StringUtils.equals(configOption[0], "formCriteria")) {
					// Only the text between the first and second '=' is checked. For example, in
					// "formCriteria=x=a,b" the part "x" is checked and the comma after the second
					// '=' is not seen.
					if (StringUtils.contains(configOption[1], ",")) {
						XpdlPackageValidationException ve = new XpdlPackageValidationException("Dynamiczna lista posiada przecinek w definicji kryteriów formalnych.");
						ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
						ve.setMessageBundleKey("xpdl.validation.coma_in_data_chooser_form_criteria");
						ve.setProcessDefId(processDefId);
						ve.setVariableId(dataFieldId);
						throw ve;
					}
				}
			}
		}
	}
	
	
	/**
	 * Sprawdza czy podane przez zadanie informacje są poprawne (m.in. czy zadania 
	 * są połączone, czy wyjątki są poprawne, czy aplikacje zdefiniowane na zadaniach
	 * mają poprawne parametry oraz czy zadania użytkownika mają pola formularza).
	 *
	 * @param workflowProcesses lista procesów pochodząca z pakietu
	 * @param wp obecnie walidowany proces
	 * @param processDefId identyfikator procesu
	 * @throws XpdlPackageValidationException w przypadku wykrycia błędnych ustawień 
	 */
	private void validateActivities(NodeList workflowProcesses, Element wp, String processDefId) throws XpdlPackageValidationException {	
		// Every xpdl:Activity under the process is checked. A process with none fails before any
		// per-activity check.
		NodeList activities = wp.getElementsByTagName("xpdl:Activity");
		if (isNodeListEmpty(activities)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak zadań w procesie.");
			ve.setErrorLevel(ValidationErrorLevel.PROCESS);
			ve.setMessageBundleKey("xpdl.validation.no_activities_in_process");
			ve.setProcessDefId(processDefId);
			throw ve;
		}
		
		for (int j = 0; j < activities.getLength(); ++j) {
			Node activity = activities.item(j);
			Element a = (Element)activity;
			String activityDefId = a.getAttribute("Id");
			
			// czy zadanie posiada jakieś połączenia
			validateActivityConnection(processDefId, activityDefId);
			
			// czy wybrano warunki wyjściowe dla zadania
			validateTransitionConditions(a, processDefId, activityDefId);
			

			// czy terminów ostatecznych jest tyle co wyjątków
			validateActivityDeadlines(a, processDefId, activityDefId);
			
			// czy w zadaniu występuje wykonawca
			NodeList performerList = a.getElementsByTagName("xpdl:Performer");
			if (isNodeListEmpty(performerList)) {
				continue;
			}
			Element participantElem = (Element)performerList.item(0);
			// The performer Id is the text content of the Performer element. A Performer with no
			// child node skips the subflow, application and form checks.
			Node firstChild = participantElem.getFirstChild();
			if (firstChild != null) {
				String performerId = firstChild.getNodeValue();
				
				// czy zadanie jest podprocesem
				NodeList subflowList = a.getElementsByTagName("xpdl:SubFlow");
				// Subflow activities are checked for their parameters instead of by the
				// performer's type.
				if (subflowList != null && subflowList.getLength() > 0) {
					validateSubflow(a, processDefId, activityDefId, workflowProcesses);
				} else {
					// sprawdź jego typ - czy jest systemowy czy uzytkownika
					if ("SYSTEM".equalsIgnoreCase(xpdlParticipants.get(performerId))) {
						validateActivityApplication(a, processDefId, activityDefId);
					} else if ("ROLE".equalsIgnoreCase(xpdlParticipants.get(performerId))) {
						validateForm(a, processDefId, activityDefId);
					}
				}
			}
		}
	}
	
	/**
	 * Sprawdza czy podane zadanie posiada połączenie wchodzące i wychodzące.
	 *
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @throws XpdlPackageValidationException w przypadku, gdy zadanie nie posiada połączenia
	 * wchodzącego lub wychodzącego
	 */
	private void validateActivityConnection(String processDefId, String activityDefId) throws XpdlPackageValidationException {
		Set<String> in = inConnections.get(processDefId);
		Set<String> out = outConnections.get(processDefId);
		// The incoming check runs first. An activity with neither kind of connection is reported
		// as having no incoming connection.
		if (!in.contains(activityDefId)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada wchodzących połączeń.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.no_incoming_transitions_for_activity");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}
		if (!out.contains(activityDefId)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada wychodzącego połączenia.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.no_outgoing_transitions_for_activity");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}
	}
	
	/**
	 * Sprawdza czy dla podanego zadania zostały wybrane odpowiednie warunki
	 * podczas obsługi połączeń wyjściowych. 
	 *
	 * @param a element zadania z pakietu XPDL
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @throws XpdlPackageValidationException w przypadku, gdy nie zdefiniowano żadnego
	 * warunku dla połączenia warunkowego 
	 */
	private void validateTransitionConditions(Element a, String processDefId, String activityDefId) throws XpdlPackageValidationException {
		// Only the first TransitionRestriction and its first Split are read. Join restrictions and
		// non-XOR splits are not checked.
		NodeList trRestrictionsList = a.getElementsByTagName("xpdl:TransitionRestriction");
		if (isNodeListEmpty(trRestrictionsList)) {
			return;
		}
		Element trRestrictionEl = (Element)trRestrictionsList.item(0);
		String splitType = "";
		NodeList splitTypeList = trRestrictionEl.getElementsByTagName("xpdl:Split");
		if (isNodeListEmpty(splitTypeList)) {
			return;
		}
		Element splitTypeEl = (Element)splitTypeList.item(0);
		splitType = splitTypeEl.getAttribute("Type");
		if (splitType.equalsIgnoreCase("XOR")) {
			NodeList trRefsList = splitTypeEl.getElementsByTagName("xpdl:TransitionRef");
			if (isNodeListEmpty(trRefsList)) {
				return;
			}
			for (int i = 0; i < trRefsList.getLength(); ++i) {
				Element trRefEl = (Element)trRefsList.item(i);
				String transitionId = trRefEl.getAttribute("Id");
				
				// znajdź połączenie o danym id, poszukaj jego warunku
				Transition tr = processTransitions.get(transitionId);
				
				// jeśli jest to połączenie warunkowe przy XOR bez warunku - daj błąd
				if (tr.getType().equalsIgnoreCase("CONDITION") && StringUtils.isEmpty(tr.getCondition())) {
					
					XpdlPackageValidationException ve = new XpdlPackageValidationException("Połączenie warunkowe nie określa warunku.");
					ve.setErrorLevel(ValidationErrorLevel.TRANSITION);
					ve.setMessageBundleKey("xpdl.validation.no_condition_for_conditional_transition");
					ve.setProcessDefId(processDefId);
					ve.setTransitionId(transitionId);

					throw ve;
				}
				
			}
		}
	}
	
	/**
	 * Sprawdza czy podproces został wybrany oraz czy zdefiniowano wszystkie
	 * aktualne parametry podprocesu.
	 *
	 * @param a element zadania z pakietu XPDL
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @param workflowProcesses lista procesów pochodząca z pakietu
	 * @throws XpdlPackageValidationException w przypadku, gdy podproces nie był wybrany
	 * lub liczba parametrów aktualnych zdefiniowanych dla zadania nie pokrywa
	 * się z liczbą parametrów formalnych procesu, który jest podprocesem. 
	 */
	private void validateSubflow(Element a, String processDefId, String activityDefId, NodeList workflowProcesses) throws XpdlPackageValidationException {
		NodeList subflowList = a.getElementsByTagName("xpdl:SubFlow");
		Element subflowElem = (Element)subflowList.item(0);
		// An empty Id means no subprocess was chosen. DOM returns an empty string when the
		// attribute is missing.
		String subflowId = subflowElem.getAttribute("Id");
		
		// czy podproces został wybrany?
		if (StringUtils.isEmpty(subflowId)) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Podproces nie został wybrany.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.no_subflow_chosen");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}
		
		NodeList actualParamsList = subflowElem.getElementsByTagName("xpdl:ActualParameter");
		
		// The parameter count is checked only when the subprocess is defined in this same package.
		// A subprocess found elsewhere passes without this check.
		for (int i = 0; i < workflowProcesses.getLength(); ++i) {
			Node workflowProcess = workflowProcesses.item(i);
			Element wp = (Element)workflowProcess;
			String thisProcessDefId = wp.getAttribute("Id");
			if (thisProcessDefId.compareTo(subflowId) == 0) {
				// A process without a FormalParameters element has none: the list is then the empty
				// list of such elements. The counts must be equal; for example, 3 formal parameters
				// need exactly 3 ActualParameters.
				Element formalParamsElem = (Element)wp.getElementsByTagName("xpdl:FormalParameters").item(0);
				NodeList formalParamsList = (formalParamsElem != null) ? formalParamsElem.getElementsByTagName("xpdl:FormalParameter") : wp.getElementsByTagName("xpdl:FormalParameters");
				if (actualParamsList != null && formalParamsList != null && actualParamsList.getLength() != formalParamsList.getLength()) {
					
					XpdlPackageValidationException ve = new XpdlPackageValidationException("Podproces nie określa wszystkich aktualnych parametrów.");
					ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
					ve.setMessageBundleKey("xpdl.validation.not_all_parameters_defined_for_subflow");
					ve.setProcessDefId(processDefId);
					ve.setActivityDefId(activityDefId);
					
					throw ve;
				} else {
					// The search stops at the first process with a matching Id.
					break;
				}
			}
		}
	}
	
	/**
	 * Sprawdza czy zadanie posiada aplikację systemową oraz czy aktualne parametry 
	 * zadeklarowane dla aplikacji są poprawne.
	 *
	 * @param a element zadania z pakietu XPDL
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @throws XpdlPackageValidationException w przypadku, gdy zadanie nie posiada aplikacji systemowej,
	 * liczba parametrów aktualnych nie zgadza się z liczbą parametrów aplikacji lub
	 * transakcja sharka jest przekazywana do parametru o trybie innym niż wejściowy
	 */	
	private void validateActivityApplication(Element a, String processDefId, String activityDefId) throws XpdlPackageValidationException {
		// pobierz kolekcję Implementation
		boolean bHasApplication = false;
		NodeList tools = null;
		NodeList implementation = a.getElementsByTagName("xpdl:Implementation");
		if (!isNodeListEmpty(implementation)) {
			Element impl = (Element)implementation.item(0);
			// Each Tool under the first Implementation is one application call. SYSTEM activities
			// need at least one.
			tools = impl.getElementsByTagName("xpdl:Tool");
			if (tools != null && tools.getLength() > 0) {
				bHasApplication = true;
			}
		}

		if (!bHasApplication) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Narzędzie nie posiada aplikacji systemowej.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.no_application_for_tool");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}
		// sprawdź w mapie ApplicationID
		for (int i = 0; i < tools.getLength(); ++i) {
			Element tool = (Element)tools.item(i);
			String toolId = tool.getAttribute("Id");
			
			NodeList actualParams = tool.getElementsByTagName("xpdl:ActualParameter");
			
			// The tool Id must name an application known to this process, either a package
			// application or one defined in the process. For example, an
			// application declaring 2 parameters needs exactly 2 ActualParameters.
			Application application = processApps.get(toolId);			
			if (application.getNoOfParams() != actualParams.getLength()) {
				XpdlPackageValidationException ve = new XpdlPackageValidationException("Aplikacja nie określa wszystkich aktualnych parametrów.");
				ve.setErrorLevel(ValidationErrorLevel.ACTIVITY_APPLICATION);
				ve.setMessageBundleKey("xpdl.validation.not_all_parameters_defined_for_tool");
				ve.setProcessDefId(processDefId);
				ve.setActivityDefId(activityDefId);
				ve.setApplicationName(application.getName());
				
				throw ve;
			}
			
			for (int j = 0; j < actualParams.getLength(); ++j) {
				Element ap = (Element)actualParams.item(j);
				Node firstChild = ap.getFirstChild();
				if (firstChild != null) {
					FormalParameter fp = processFormalParameters.get(firstChild.getNodeValue());
					// Actual and formal parameters are paired by position. The j-th actual
					// parameter is checked against the j-th parameter the application declares.
					ApplicationParameter applicationParameter = application.getParam(j);
					// When the process's own transaction parameter is passed to an application,
					// that position must have mode IN. Other passed values are not checked here.
					if (fp != null && fp.getId().equalsIgnoreCase("transaction")) {
						if (!applicationParameter.getMode().equalsIgnoreCase("IN")) {
							XpdlPackageValidationException ve = new XpdlPackageValidationException("Transakcja silnika Shark musi być parametrem o trybie wejściowym.");
							ve.setErrorLevel(ValidationErrorLevel.ACTIVITY_APPLICATION_PARAM);
							ve.setMessageBundleKey("xpdl.validation.invalid_mode_for_shark_transaction_formal_parameter");
							ve.setProcessDefId(processDefId);
							ve.setActivityDefId(activityDefId);
							ve.setApplicationName(application.getName());
							
							throw ve;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sprawdza czy na zadaniu istnieje co najmniej jedno pole formularza.
	 *
	 * @param a element zadania z pakietu XPDL
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @throws XpdlPackageValidationException w przypadku, gdy zadanie nie posiada żadnego
	 * pola formularza
	 */	
	private void validateForm(Element a, String processDefId, String activityDefId) throws XpdlPackageValidationException {
		boolean bHasFormField = false;
		// Only the first ExtendedAttributes block is read. Any attribute name accepted by
		// AcceptedFormElems counts as a form field, and the first match is enough.
		NodeList extAttrs = a.getElementsByTagName("xpdl:ExtendedAttributes");
		if (!isNodeListEmpty(extAttrs)) {
			Element extAttrsElem = (Element)extAttrs.item(0);
			NodeList extAttrList = extAttrsElem.getElementsByTagName("xpdl:ExtendedAttribute");
			if (!isNodeListEmpty(extAttrList)) {
				for (int j = 0; j < extAttrList.getLength(); ++j) {
					Element extAttr = (Element)extAttrList.item(j);
					String extAttrName = extAttr.getAttribute("Name");
					if (AcceptedFormElems.isAccepted(extAttrName)) {
						bHasFormField = true;
						break;
					}
				}
			}
		}
		if (!bHasFormField) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada żadnego pola formularza.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.no_field_in_activity_form");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}		
	}
	
	/**
	 * Sprawdza czy ilość wyjątków jest równa ilości terminów ostatecznych 
	 * dla danego zadania. 
	 *
	 * @param a element zadania z pakietu XPDL
	 * @param processDefId identyfikator procesu
	 * @param activityDefId identyfikator zadania
	 * @throws XpdlPackageValidationException w przypadku, gdy ilość wyjątków i terminów
	 * ostatecznych nie jest równa
	 */	
	private void validateActivityDeadlines(Element a, String processDefId, String activityDefId) throws XpdlPackageValidationException {
		int iNoOfDeadlines = 0;
		int iNoOfExceptions = 0;
		// All Deadline descendants of the activity are counted.
		NodeList deadlinesList = a.getElementsByTagName("xpdl:Deadline");
		if (deadlinesList != null && deadlinesList.getLength() > 0) {
			iNoOfDeadlines = deadlinesList.getLength();
		}
		// An activity with no exception transitions counts as 0. It then passes only if it also
		// has no deadlines, so each deadline needs its own exception transition out of the
		// activity.
		Integer iValue = exceptions.get(activityDefId);
		if (iValue != null) {
			iNoOfExceptions = iValue;
		}
		
		if (iNoOfDeadlines != iNoOfExceptions) {
			XpdlPackageValidationException ve = new XpdlPackageValidationException("Niezgodność ilości terminów ostatecznych i wyjątków.");
			ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
			ve.setMessageBundleKey("xpdl.validation.deadlines_and_exceptions_number_inconformity");
			ve.setProcessDefId(processDefId);
			ve.setActivityDefId(activityDefId);
			
			throw ve;
		}
	}
}

package com.valdador.pwfl.license;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.license.exceptions.DateBeforeException;
import com.valdador.pwfl.license.exceptions.DateExpiredException;
import com.valdador.pwfl.license.exceptions.DatesInvalidException;
import com.valdador.pwfl.license.exceptions.LicenseException;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.MacInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.util.FinderFactory;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Static checks of the loaded license against the running system: user and session limits, process
 * definitions, dates and the network card MAC. Any limit equal to SKIP_VALUE means that limit is
 * unlimited.
 */
public class LicenseVerificator {

	private static Logger log = Logger.getLogger(LicenseVerificator.class);
	
	/**
	 * Read once when the class loads, so every check compares against the same skip marker.
	 */
	private static final String SKIP_VALUE = LicenseData.getSkipValue();

	
	/**
	 * Metoda sprawdza czy licencja jest nielimitowana - wtedy wszystkie parametry zawieraj¹ wartoœæ SKIP
	 * @return true, jeœli licencja jest nielimitowana
	 * @return false, jeœli wszystkie wartoœci licencji nie zasawiaj¹ jedynie wartoœci SKIP
	 */
	public static boolean isLicenseUnlimited(){
		LicenseData ld = LicenseAccessor.getInstance();
		// Only MAC and created date are left out here, so a license bound to one server with all
		// limits skipped still counts as unlimited.
		if(
		isParameterSkip(ld.getMaxUsers()) &&
		isParameterSkip(ld.getExpiredDate()) &&
		isParameterSkip(ld.getMaxActiveSessions()) &&
		isParameterSkip(ld.getMaxDefProcesses()) &&
		isParameterSkip(ld.getProcessesIdAsString())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Metoda sprawdza czy wartoœæ klucza dla konkretnego parametru zawiera wartoœæ SKIP
	 * @param param iparametr z klucza licencyjneko, którego wartoœæ chcemy sprawdziæ
	 * @return boolean
	 */
	
	public static boolean isParameterSkip(String param){
		// A null parameter counts as skipped, the same as an explicit SKIP_VALUE.
		if(param == null) return true;
		
		if(param.equals(SKIP_VALUE)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Metoda sprawdza czy aktualna iloœæ u¿ytkowników zodyfikowanych, jest rónwa, lub mniejsza zdefiniowanej w tym parametrze wartoœci
	 * @param maxUsers Maksymalna iloœæ u¿ytkowników
	 * @return boolean
	 */
	public static boolean isUsersCountProper(String maxUsers) {
		//sprawdzam, czy z wejœcia coœ przysz³o
		if(maxUsers == null) {
			// A null argument means "use the loaded license". Non-null arguments come from a
			// license key that has not been loaded yet.
			maxUsers = LicenseAccessor.getInstance().getMaxUsers();
		}
		
		//sprawdzam, czy jest ustawiona wartoœæ dla nieskoñczonoœci
		if(maxUsers.equals(SKIP_VALUE)) return true;
		
		// The count may equal the limit. With maxUsers "10" and 10 users this returns true; with
		// 11 it returns false. A value that is neither SKIP_VALUE nor an integer throws
		// NumberFormatException.
		if(getCountAllUsers()>Integer.parseInt(maxUsers)){
			return false;
		}else{
			return true;
		}	
	}
	
	/**
	 * Metoda sprawdza czy aktualna iloœæ u¿ytkowników zodyfikowanych, jest rónwa, lub mniejsza zdefiniowanej w licencji wartoœci
	 * Oznacza to, ¿e mo¿na dodaæ jeszcze jednego, lub iloœci u¿ytkowników zdefiniowanej w systemie
	 * @return boolean
	 */
	public static boolean isNextUserAllowed(){
		// One more user must still fit. With a limit of 10 and 10 users this returns false, while
		// isUsersCountProper accepts 10.
		return areNextUsersAllowed(1);
	}
	
	/**
	 * Metoda sprawdza czy zapisanie w bazie N nowych u¿ytkowników zwiêkszy iloœæ u¿ytkowików ponad dopuszczalna
	 * @param numberOfUsersToAdd - iloœæ nowych u¿ytkowników do zapisania w bazie
	 * @return boolean - true, jeœli mo¿na dodaæ tyle nowych u¿ytkowników
	 * 				   - false, jeœli iloœæ u¿ytkowników przekroczy, iloœæ dozwolon¹
	 */
	public static boolean areNextUsersAllowed(int numberOfUsersToAdd){
		// Only the loaded license is read here. A null maxUsers throws NullPointerException,
		// unlike isParameterSkip.
		if(LicenseAccessor.getInstance().getMaxUsers().equals(SKIP_VALUE)) return true;
		
		// The sum is done in long, because countAll returns long. With 8 users, 3 to add and a
		// limit of 10, 11 > 10 gives false.
		if(getCountAllUsers()+numberOfUsersToAdd <= Integer.parseInt(LicenseAccessor.getInstance().getMaxUsers())){
			return true;
		}else{
			return false;
		}	
	}
	
	/**
	 * As above, against the given number of users instead of the users now in the database (an
	 * import that replaces every user counts from 0).
	 */
	public static boolean areNextUsersAllowed(int numberOfUsersToAdd, long numberOfUsers){
		if(LicenseAccessor.getInstance().getMaxUsers().equals(SKIP_VALUE)) return true;
		return numberOfUsers + numberOfUsersToAdd <= Integer.parseInt(LicenseAccessor.getInstance().getMaxUsers());
	}
	
	/**
	 * Metoda zwraca iloœæ u¿ytkowników
	 * @return long
	 */
	private static long getCountAllUsers() {
		UserFinder uf = FinderFactory.getUserFinder();
		return uf.countAll();
	}
	
	/**
	 * Metoda sprawdza czy aktualna iloœæ zalogowanych u¿ytkowników jest mniejsza od zdefiniowanej w licencji wartoœci
	 * Oznacza to, ¿e mo¿na zalogowaæ jeszcze jednego u¿ytkownika
	 * @return boolean
	 */
	public static boolean isNextSessionAllowed(){
		LicenseData ld = LicenseAccessor.getInstance();
		if(ld.getMaxActiveSessions() == null ) return true;
		
		if(ld.getMaxActiveSessions().equals(SKIP_VALUE)) return true;
		
		// Strictly less than the limit, because the new session is not yet in the logged users.
		// With a limit of 5 and 5 logged users, login is refused.
		if(SessionManager.getLoggedUsers().size() < Integer.parseInt(ld.getMaxActiveSessions() ) )
		{
			return true;
		}else{
			return false;
		}	
	}
	
	/**
	 * Metoda sprawdza czy parametr daty ma ustawion¹ wartoœc nieskoñczonoœci
	 * @param expiredDate String
	 * @return boolean
	 */
	public static boolean skipDateExpired(String expiredDate){
		//sprawdzam, czy z wejœcia coœ przysz³o
		if(expiredDate == null) {
			// The null fallback makes the check use the loaded license's expiry date. A null there
			// too throws NullPointerException.
			expiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}
		
		//sprawdzam, czy jest ustawiona wartoœæ dla nieskoñczonoœci
		if(expiredDate.equals(SKIP_VALUE)){
			return true;
		}
		return false;
	}
	
	/**
	 * Metoda sprawdza czy aktualna data systemowa nie jest wcześniejsza niż data wygenerowania licencji
	 * @param sCreatedDate String - parametr daty wygenerowania licencji
	 * @return boolean
	 */
	public static boolean isSystemDateProper(String sCreatedDate){
		
		if(sCreatedDate == null) {
			sCreatedDate = LicenseAccessor.getInstance().getCreatedDate();
		}
		
		// Calendar.getInstance already holds the current time; the setTime only repeats it.
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		
		Calendar createdDate = Calendar.getInstance();
		// If the text does not parse, the error is logged and this "now" is kept. The created date
		// then equals the moment of the call and the check passes.
		Date date = new Date();
		
		try {
			// The format must match the license text exactly, e.g. "2020-01-31 23:59:59".
			// Locale.ROOT keeps parsing independent of the server locale. The time zone is the JVM
			// default.
			date  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sCreatedDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		
		createdDate.setTime(date);
				
		// Equal instants pass; only a clock earlier than creation fails.
		if(currentDate.before(createdDate)) return false;
		
		return true;
		
	}
	
	/**
	 * Metoda sprawdza czy aktualna wartoœæ daty systemowej przekroczy³a datê koñcow¹ ¯yatnia licencji (zatem licencja wygas³a)
	 * @param sExpiredDate String - parametr z dat¹ koñcow¹ ¿yciem licencji
	 * @return boolean
	 */
	public static boolean isDateExpired(String sExpiredDate){
		if(sExpiredDate == null) {
			sExpiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}
		
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		
		Calendar expiredDate = Calendar.getInstance();
		// On a parse failure, the expiry falls back to the time of this call. The license then
		// does not count as expired, because "now" taken slightly earlier is not after it.
		Date date = new Date();
		
		try {
			date  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sExpiredDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		
		expiredDate.setTime(date);
		
		// Expired only strictly after the stored instant, to the second.
		if(currentDate.after(expiredDate)) return true;
		
		return false;
		
	}
	
	/**
	 * Metoda sprawdza czy zaczytanie wszystkich procesów ze spackowanego pakietu nie przekroczy maksymalnej dopuszczalnej iloœci procesów
	 * @param packageToLoad Pakiet ze spack'owanymi procesami do za³adowania
	 * @return boolean
	 */
	public static boolean isNextProcessesAllowed(org.enhydra.shark.xpdl.elements.Package packageToLoad){
		//nieskoñczona iloœæ
		if(LicenseAccessor.getInstance().getMaxDefProcesses().equals(SKIP_VALUE)){
			return true;
		}
		
		//sprawdzam ile jest ju¿ wpakowanych
		List<String> loadedProcesses = getAllLoadedProcesses();
		
		//obecna liczba ju¿ wpakowanych procesów
		int count = loadedProcesses.size();

		//oprawdzam, czy dodane procesy pokrywaj¹ siê z ju¿ wpakowanymi - poprzez ID procesu
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		// Package processes whose id is already deployed replace a definition instead of adding
		// one, so only new ids raise the count. With 4 loaded, a package with ids A (loaded) and B
		// (new) and a limit of 5, the count is 5 and the package is allowed.
		for (WorkflowProcess process : processesToLoad) {
			if(!(loadedProcesses.contains(process.getId()))) count ++;
		}
		
		if(count<=Integer.parseInt(LicenseAccessor.getInstance().getMaxDefProcesses())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checks the currently deployed definitions against a limit. A null argument means the loaded
	 * license's limit. Equality is allowed.
	 */
	public static boolean isDefProcessesCountProper(String maxDefProcesses) {
		
		//sprawdzam, czy z wejœcia coœ przysz³o
		if(maxDefProcesses == null) {
			maxDefProcesses = LicenseAccessor.getInstance().getMaxDefProcesses();
		}
		
		//sprawdzam, czy jest ustawiona wartoœæ dla nieskoñczonoœci
		if(maxDefProcesses.equals(SKIP_VALUE)) return true;
		
		//sprawdzam ile jest ju¿ wpakowanych definicji processów
		int count = getAllLoadedProcesses().size();
		if(count>Integer.parseInt(maxDefProcesses)){
			return false;
		}else{
			return true;
		}	
	}
	
	/**
	 * Metoda sprawdza czy Id wpakowanych procesów zgadza siê z Id, które zosta³y zdefinowane w kluczu licencyjnym
	 * @param processesId List Odefiniowanie w kluczu licencyjnym
	 * @return boolean
	 */
	public static boolean isProcessesIdProper(List<String> processesId){
		//sprawdzam, czy z wejœcia coœ przysz³o
		if(processesId == null) {
			processesId = LicenseAccessor.getInstance().getProcessesId();
		}
		
		//sprawdzam, czy jest ustawiona wartoœæ dla nieskoñczonoœci
		if(processesId.size() == 1 && processesId.get(0).equals(SKIP_VALUE)){
			return true;
		}
				
		//pobieram obecnie wpakowane procesy
		List<String> loadedProcesses = getAllLoadedProcesses();
		
		// Every deployed definition id must be listed. An empty deployment always passes, and ids
		// listed but not deployed are fine.
		for (String loadedProcess : loadedProcesses) {
			if(!(processesId.contains(loadedProcess))) return false;
		}
		
		return true;
	}
	
	/**
	 * Metoda pobiera identyfikatory wszystkich obecnie wczytanych procesów
	 * @return Lista ze wszystkimi ID wczytanych procesów, lub pust¹ listê, gdy nie sa wczytane procesy lub wyst¹pi³ jakiœ b³¹d
	 */
	private static List<String> getAllLoadedProcesses(){
		// On any failure the list is empty or partial. Callers then see fewer loaded processes,
		// which makes the limits easier to meet.
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		
		List<String> processes = new ArrayList<String>();
		
		// Distinct ids: several versions of one definition count once.
		String sQuery = "select distinct processdefinitionid as processdefinitionid from processdefinitions";
		
		log.debug("sQuery: "+sQuery);
		
		try{
			
			con = DBUtils.connectToDB();
			
			// Checked because the result of DBUtils.connectToDB is used directly. A closed
			// connection yields an empty list.
			if(!con.isClosed()){
				st = con.createStatement();
				rs= st.executeQuery(sQuery);
						
				while(rs.next()){
					processes.add(rs.getString("processdefinitionid"));
				}	
			}
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The statement is closed before the connection is handed back. The ResultSet is not
			// closed separately here.
			if(st!=null){
            	try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
            }
			
			// Runs on success and failure, so the connection is always released.
			DBUtils.closeConnection(con);
		}
		
		return processes;
	}
	
	
	/**
	 * Metoda sprawdza czy procesy zapisane w spackowanym pakiecie s¹ w dopuszczonyc privilegiach przez licencjê
	 * @param packageToLoad Pakiet ze spack'owanymi procesami do za³adowania
	 * @return boolean
	 */
	public static boolean areProcessesValid(org.enhydra.shark.xpdl.elements.Package packageToLoad){
		//nieskoñczona iloœæ
		if(LicenseAccessor.getInstance().getProcessesId().size() == 1 &&
				LicenseAccessor.getInstance().getProcessesId().get(0).equals(SKIP_VALUE)){
			return true;
		}
		
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		for (WorkflowProcess process : processesToLoad) {
			if(!(LicenseAccessor.getInstance().getProcessesId().contains(process.getId()))){
				return false;
			}
		}
	
		return true;
	}
	
	/**
	 * Metoda sprawdza czy pakiet z procesami, który chcemy wyjaæ rozwini¹æ do wczytania przejdzie kontrolê licencjow¹.
	 * @param packageToLoad Pakiet ze spack'owanymi procesami do za³adowania
	 * @throws TooManyProcessesException gdy licencja nie pozwala na taką ilość definicji procesów
	 * @throws WrongProcessesException gdy licencja nie pozwala na procesy z pakietu
	 */
	public static void canPackageBeLoad(org.enhydra.shark.xpdl.elements.Package packageToLoad) throws TooManyProcessesException, WrongProcessesException{
		// The count limit is checked first, so a package that breaks both rules reports
		// TooManyProcessesException.
		if(!(isNextProcessesAllowed(packageToLoad))){
			log.warn("Licencja systemu nie pozwala na tak\u0105 ilo\u015b\u0107 definicji proces\u00f3w w systemie.");
			throw new TooManyProcessesException(); 
		}
			
		if(!(areProcessesValid(packageToLoad))){
			log.warn("Licencja systemu nie pozwala na procesy, kt\u00f3re chcesz za\u0142adowa\u0107.");
			throw new WrongProcessesException(); 
		}
	}
	
	/**
	 * Metoda sprawdza czy adres MAC karty sieciowej serwera aplikacyjnego zgadza sie z adresem MAC, który zosta³ zdefiniowany 
	 * @param mac String
	 * @return true mac w licencji zgadza siê z mac serwera aplikacyjnego lub licencja jest nieskoñczona
	 */
	public static boolean isMacProper(String mac){
		//sprawdzam, czy z wejscia cos przyszlo
		if(mac == null){
			// MAC strings compare case-insensitively in the form "AA-BB-CC-DD-EE-FF" that
			// getMacAddressAsString produces.
			mac = LicenseAccessor.getInstance().getMacAddress();
		}
		
		//sprawdzam, czy adres MAC jest ustawiony na nieskoñczonoœæ
		if(mac.equals(SKIP_VALUE)) return true;
		
		try {
			
			// Any interface may match, including ones that are down. Interfaces without a hardware
			// address give "", which matches only an empty mac.
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements())
	        {
				NetworkInterface ni = nis.nextElement();
	            if (getMacAddressAsString(ni).equalsIgnoreCase(mac))
	            {
	            	return true;
	            }
	        } 
		} catch (Exception e) {
			// Any error while listing interfaces leaves the result false, so the MAC check fails
			// closed.
			log.error(e.getMessage(), e);
		}
		
		return false;
	}

	/**
	 * Metoda pobiera adres MAC karty sieciowej
	 * @param ni NetworkInterface
	 * @return byte[]
	 * @throws SocketException
	 */
	private static byte[] getMacAddress(NetworkInterface ni) throws SocketException {
        byte[] mac = null;
        if (ni != null)
        {
            // May be null for loopback or virtual interfaces.
            mac = ni.getHardwareAddress();
        }
        return mac;
    }

	/**
	 * Metoda pobiera adres MAC karty sieciowej i parsuje go na równowartoœæ stringow¹
	 * @param ni NetworkInterface
	 * @return String
	 * @throws SocketException
	 * @throws NullPointerException
	 */
	private static String getMacAddressAsString(NetworkInterface ni) throws SocketException, NullPointerException {
		Formatter formatter = new Formatter();
        
		byte[] mac = getMacAddress(ni);

        if (mac != null)
        {
            for (int i = 0; i < mac.length; i++) {
                // Upper-case hex pairs joined with '-', no trailing dash: bytes {0x0A, 0x1B} give
                // "0A-1B".
                formatter.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
            }

        }
        
        // A null or empty address yields "". The Formatter is not closed, which is harmless for
        // its internal StringBuilder.
        return formatter.out().toString();
    }

	/**
	 * Metoda sprawdza poprawnoœæ zapisanego MAC'a, daty systemowej i dat wystawi.... ale tylko przy za³adowaniu nowej licencji!!!
	 * @return TRUE jeœli licencja zostanie za³adowana w systemie poprawnie_
	 */
	public static boolean canLicenseBeLoad(){
		boolean isSystemDateProper = true;
		boolean isDateExpired = false;
		boolean isMacProper = true;
		boolean isLicenseValid = true;
		
		LicenseData ld = LicenseAccessor.getInstance();
		
		// Without getValidate the license fails at once, and the MAC and date checks are not run.
		if(ld.getValidate()){
			isMacProper = isMacProper(null);
			// Both date checks are skipped together when the expiry is SKIP_VALUE, because they
			// only matter for time-limited licenses.
			if(!skipDateExpired(null)){
				isSystemDateProper = isSystemDateProper(null);
				isDateExpired = isDateExpired(null);
			}
			
			// All failures are logged before returning, not only the first.
			if(!isMacProper){
				isLicenseValid = false;
				log.error("Adres MAC karty sieciowej nie zgadza si\u0119 z adresem MAC, dla kt\u00f3rego zosta\u0142a wygenerowana licencja.");
			}
			
			if(!isSystemDateProper){
				isLicenseValid = false;
				log.error("Data systemowa jest wcze\u015bniejsza ni\u017c data wygenerowania licencji.");
			}
			
			if(isDateExpired){
				isLicenseValid = false;
				log.error("Licencja czasowa wygas\u0142a.");
			}
		}else{
			isLicenseValid = false;
			log.error("Wyst\u0105pi\u0142y problemy z licencj\u0105 systemu");
		}
		
		return isLicenseValid;
	}
	
	
	
	/**
	 * Metoda sprawdza poprawnoœæ zapisanego MAC'a, daty systemowej i dat wystawi.... ale tylko przy za³adowaniu nowej licencji!!!
	 * @param parameters Lista poszczególnych parametrów klucza licencyjnego
	 * @return pusty String, jeśli licencja może zostać załadowana, w przeciwnym razie przetłumaczony komunikat błędu
	 */
	public static String canLicenseBeLoaded(List<String> parameters){
		try {
			canLicenseBeLoad(parameters);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			return e.getMessageTranslated();
		}
		return "";
	}
	
	/**
	 * Metoda sprawdza poprawnoœæ zapisanego MAC'a, daty systemowej i dat wystawi.... ale tylko przy za³adowaniu nowej licencji!!!
	 * @param parameters Lista poszczególnych parametrów klucza licencyjnego
	 * @throws LicenseException gdy licencja nie może zostać załadowana
	 */
	public static void canLicenseBeLoad(List<String> parameters) throws LicenseException{
		boolean isSystemDateProper = true;
		boolean isDateExpired = false;
		boolean isMacProper = true;
		boolean isUsersProper = true;
		boolean isDefProcessesProper = true;
		boolean isProcessesIdProper = true;
		
		//sprawdzam poprawnoœæ dat
		if(!skipDateExpired(parameters.get(5))){
			isDateExpired  = isDateExpired(parameters.get(5));
			if(isDateExpired){
				throw new DateExpiredException(); 
			}
			isSystemDateProper = isSystemDateProper(parameters.get(4));
			if(!isSystemDateProper){
				throw new DateBeforeException();
			}
		}
		
		isMacProper  = isMacProper(parameters.get(1));
		if(!isMacProper){
			throw new MacInvalidException(); 
		}
		
		isUsersProper  = isUsersCountProper(parameters.get(2));
		if(!isUsersProper){
			throw new TooManyUsersException(); 
		}

		isDefProcessesProper  = isDefProcessesCountProper(parameters.get(6));
		if(!isDefProcessesProper){
			throw new TooManyProcessesException(); 
		}
		
		// split(";") drops trailing empty strings. A value holding only SKIP_VALUE becomes a
		// one-element list and so means any process.
		isProcessesIdProper  = isProcessesIdProper(Arrays.asList(parameters.get(7).split(";")));
		if(!isProcessesIdProper){
			throw new WrongProcessesException(); 
		}
	}
	
	/**
	 * Metoda sprawdza poprawność aktualnie wczytanej licencji: daty, adres MAC, ilość użytkowników i procesów
	 * @param ld dane licencji
	 * @throws LicenseException gdy licencja jest niepoprawna
	 */
	public static void validate(LicenseData ld) throws LicenseException{	
		// Uses the loaded license, not ld. The check order fixes which exception is reported when
		// several apply.
		if(!LicenseAccessor.getInstance().getValidate()){
			throw new LicenseInvalidException();
		}
		
		//sprawdzam poprawnoœæ dat
		if(!skipDateExpired(null)){
			if(isDateExpired(null)){
				throw new DateExpiredException(); 
			}
			
			// The flag is kept up to date by TrialTimerTask, which clears it when the system clock
			// has moved back.
			if(!LicenseAccessor.getInstance().isDatesValid()){
				throw new DatesInvalidException();
			}
		}
		
		if(!isMacProper(null)){
			throw new MacInvalidException(); 
		}
		
		if(!isUsersCountProper(null)){
			throw new TooManyUsersException(); 
		}

		if(!isDefProcessesCountProper(null)){
			throw new TooManyProcessesException(); 
		}
		
		if(!isProcessesIdProper(null)){
			throw new WrongProcessesException(); 
		}
	}
	
	/**
	 * Metoda odpowiedzialna jest za weryfikacje licencji przy logowaniu
	 * @return String
	 */
	public static String validateOnLogin() {
		LicenseData ld = LicenseAccessor.getInstance();
		try {
			validate(ld);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			// Failure blocks the whole system and keeps the translated message for display. The
			// return value is "" exactly when the license is valid.
			ld.setErrorText(e.getMessageTranslated());
			ld.setIsAllBlocked(true);
			return ld.getErrorText();
		}
		
		ld.setIsAllBlocked(false);
		ld.setErrorText("");
		return ld.getErrorText();
	}
	
	/**
	 * Metoda weryfikuje licencję i ustawia blokadę systemu w zależności od wyniku
	 * @throws LicenseException gdy licencja jest niepoprawna
	 */
	public static void validateLicense() throws LicenseException {
		LicenseData ld = LicenseAccessor.getInstance();
		try {
			validate(ld);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			ld.setErrorText(e.getMessageTranslated());
			ld.setIsAllBlocked(true);
			throw e;
		}
		
		// The block is lifted only after a full successful validation.
		ld.setIsAllBlocked(false);
		ld.setErrorText("");
	}
	
	/**
	 * Metoda porównuje klucz licencyjny z aktualnym kluczem wczytanym z bazy danych
	 * @param license Licencja do porównania
	 * @return TRUE, jeœli licencja siê zgadza
	 */
	public static boolean compareLicense(License license) {
		// The loaded license is matched to a stored row by id only. A null id on the argument
		// throws NullPointerException.
		if(license.getId().equals(LicenseAccessor.getInstance().getId())){
			return true;
		}else{
			return false;
		}
				
	}
	
}

/*
 * Static license checks against the shared LicenseData from LicenseAccessor. Each limit is either
 * SKIP_VALUE, meaning unlimited, or a number or date compared with live state: the user count from
 * UserFinder, logged users from SessionManager, distinct process definition ids read by SQL, local
 * MAC addresses and the system clock. Several checks take a value or null, where null means read
 * that value from the current license, so the same checks serve a new license's parameter list in
 * canLicenseBeLoad(List) and the loaded license in validate. validateOnLogin and validateLicense
 * record the outcome as the error text and blocked flag of the shared data.
 */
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

public class LicenseVerificator {

	private static Logger log = Logger.getLogger(LicenseVerificator.class);

	/**
	 * Compared with equals, so case and spacing must match exactly.
	 */
	private static final String SKIP_VALUE = LicenseData.getSkipValue();

	/**
	 * True only when users, expiry, sessions, process count and process ids all skip; the MAC
	 * address and the validate flag are not consulted.
	 */
	public static boolean isLicenseUnlimited() {
		LicenseData ld = LicenseAccessor.getInstance();

		if (isParameterSkip(ld.getMaxUsers())
			&& isParameterSkip(ld.getExpiredDate())
			&& isParameterSkip(ld.getMaxActiveSessions())
			&& isParameterSkip(ld.getMaxDefProcesses())
			&& isParameterSkip(ld.getProcessesIdAsString())) {
			return true;
		}
		
		return false;
	}

	public static boolean isParameterSkip(String param) {
		if (param == null) {
			return true;
		}

		if (param.equals(SKIP_VALUE)) {
			return true;
		}

		return false;
	}

	public static boolean isUsersCountProper(String maxUsers) {
		if (maxUsers == null) {
			maxUsers = LicenseAccessor.getInstance().getMaxUsers();
		}

		// licencja nieograniczona
		if (maxUsers.equals(SKIP_VALUE)) {
			return true;
		}

		// The limit is inclusive: with maxUsers "10", ten existing users pass and eleven fail. Any
		// value other than SKIP_VALUE must parse as an int, or NumberFormatException is thrown.
		if (getCountAllUsers() > Integer.parseInt(maxUsers)) {
			return false;
		}

		return true;
		
	}

	public static boolean isNextUserAllowed() {
		return areNextUsersAllowed(1);
	}

	/**
	 * Counts the users about to be added: with limit 10 and 9 users, adding 1 gives 10 and passes,
	 * while adding 2 gives 11 and fails.
	 */
	public static boolean areNextUsersAllowed(int numberOfUsersToAdd) {
		// licencja nieograniczona
		if (LicenseAccessor.getInstance().getMaxUsers().equals(SKIP_VALUE)) {
			return true;
		}

		if (getCountAllUsers() + numberOfUsersToAdd <= Integer.parseInt(LicenseAccessor.getInstance().getMaxUsers())) {
			return true;
		}
		return false;
	}

	private static long getCountAllUsers() {
		UserFinder uf = FinderFactory.getUserFinder();
		return uf.countAll();

	}

	public static boolean isNextSessionAllowed() {
		LicenseData ld = LicenseAccessor.getInstance();

		if (ld.getMaxActiveSessions() == null) {
			return true;
		}
		
		// licencja nieograniczona
		if (ld.getMaxActiveSessions().equals(SKIP_VALUE)) {
			return true;
		}

		// Strict comparison: with limit 5, four logged users let a fifth in, five do not. A null
		// limit allows any number.
		if (SessionManager.getLoggedUsers().size() < Integer.parseInt(ld.getMaxActiveSessions())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Only tells whether the expiry is SKIP_VALUE; no date is compared.
	 */
	public static boolean skipDateExpired(String expiredDate) {
		if (expiredDate == null) {
			expiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}

		// licencja bez ograniczeń czasowych
		if (expiredDate.equals(SKIP_VALUE)) {
			return true;
		}
		return false;
	}

	/**
	 * Dates use the pattern yyyy-MM-dd HH:mm:ss; false when the current time is before the license
	 * creation time.
	 */
	public static boolean isSystemDateProper(String sCreatedDate) {
		if (sCreatedDate == null) {
			sCreatedDate = LicenseAccessor.getInstance().getCreatedDate();
		}

		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		Calendar createdDate = Calendar.getInstance();

		Date date = new Date();
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sCreatedDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		createdDate.setTime(date);

		if (currentDate.before(createdDate)) {// data systemowa jest starsza niż
												// data stworzenia licencji
			return false;
		}
		return true;
	}

	// sprawdza czy licencja nie wygasła
	public static boolean isDateExpired(String sExpiredDate) {

		if (sExpiredDate == null) {
			sExpiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}

		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		Calendar expiredDate = Calendar.getInstance();

		Date date = new Date();
		try {
			// A parse failure is only logged; the fallback time is taken after currentDate, so
			// after() is false and the license counts as not expired.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sExpiredDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		expiredDate.setTime(date);

		// data systemowa jest pozniejsza od daty zakonczenia waznosci
		// licencji
		if (currentDate.after(expiredDate)) {
			return true;
		}
		return false;
	}

	public static boolean isNextProcessesAllowed(
            org.enhydra.shark.xpdl.elements.Package packageToLoad) 
	        throws LicenseException {

		// validateLicense runs first and may throw; it also updates the shared blocked flag and
		// error text.
		validateLicense();
		
		// zezwolenie na nielimitowana ilosc procesow
		if (LicenseAccessor.getInstance().getMaxDefProcesses().equals(SKIP_VALUE)) {
			return true;
		}
		final List<String> loadedProcesses = getAllLoadedProcesses();
		int count = loadedProcesses.size();		
		
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		// Ids already loaded are not counted twice: with A, B and C loaded, a package of C and D
		// gives 4, which passes a limit of 4.
		for (WorkflowProcess process : processesToLoad) {
			if (!loadedProcesses.contains(process.getId())) {
				count++;
			}				
		}
		if (count <= Integer.parseInt(LicenseAccessor.getInstance().getMaxDefProcesses())) {
			return true;
		}
		return false;
	}

	public static boolean isDefProcessesCountProper(String maxDefProcesses) {
		if ( maxDefProcesses == null ) {
			maxDefProcesses = LicenseAccessor.getInstance().getMaxDefProcesses();		
        }
		// zezwolenie na nielimitowana ilosc procesow
		if (maxDefProcesses.equals(SKIP_VALUE)) {
			return true;
		}
		
		// wyliczanie ilosci procesow w bazie danych
		int count = getAllLoadedProcesses().size();
		// Inclusive, like the user check; the count is of distinct processdefinitionid values.
		if (count > Integer.parseInt(maxDefProcesses)) {
			return false;
		}
		
		return true;
	}

    public static boolean isProcessesIdProper(List<String> processesId) {
        if (processesId == null) {
            processesId = LicenseAccessor.getInstance().getProcessesId();
        }

        // licencja nieograniczona
        if (processesId.size() == 1 && processesId.get(0).equals(SKIP_VALUE)) {
            return true;
        }

        //sprawdzanie czy procesy w kartotece processesId są zgodne z procesami 
        //załadowanymi w systemie
        List<String> loadedProcesses = getAllLoadedProcesses();
        // A single SKIP_VALUE entry allows everything; otherwise every loaded id must appear in
        // the list, while listed ids that are not loaded are fine. An empty loaded list passes.
        for (String loadedProcess : loadedProcesses) {
            if (!processesId.contains(loadedProcess)) {
                return false;
            }
        }
        
        return true;
    }
    
	/**
	 * Zwraca id wcześniej załadowanych procesów
	 * 
	 * @return lista id wszystkich procesów z bazy danych
	 */
	private static List<String> getAllLoadedProcesses() {

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		List<String> processes = new ArrayList<String>();

		// distinct makes a repeated definition id count once.
		String sQuery = "select distinct processdefinitionid as processdefinitionid from processdefinitions";
		log.debug("sQuery: " + sQuery);
		
		try {
			con = DBUtils.connectToDB();
			if (!con.isClosed()) {
				st = con.createStatement();
				rs = st.executeQuery(sQuery);
				while (rs.next()) {
					processes.add(rs.getString("processdefinitionid"));
				}
			}
		} catch (Exception e) {
			// Any failure, connecting included, is logged and the ids read so far are returned,
			// possibly none, so the count checks then see fewer processes.
			log.error(e.getMessage(), e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBUtils.closeConnection(con);
		}

		return processes;

	}

	/**
	 * Every workflow process id in the package must be listed in the license unless the list is
	 * the single SKIP_VALUE entry; a package with no processes passes.
	 */
	public static boolean areProcessesValid(
			org.enhydra.shark.xpdl.elements.Package packageToLoad) {
		
		// zezwolenie na wszystkie procesy
		if (LicenseAccessor.getInstance().getProcessesId().size() == 1 && 
			LicenseAccessor.getInstance().getProcessesId().get(0).equals(SKIP_VALUE)) {
			return true;
		}
		
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		for (WorkflowProcess process : processesToLoad) {
			if (!LicenseAccessor.getInstance().getProcessesId().contains(process.getId())) {
				return false;
			}				
		}
		return true;
	}
	
	/**
	 * The count check runs first, so validateLicense inside it can throw its own LicenseException
	 * before the id check.
	 */
	public static void canPackageBeLoad(
			org.enhydra.shark.xpdl.elements.Package packageToLoad) throws LicenseException {
		if (!isNextProcessesAllowed(packageToLoad)) {
			log.warn("Licencja systemu nie pozwala na tak\u0105 ilo\u015b\u0107 definicji proces\u00f3w w systemie.");
			throw new TooManyProcessesException();
		}
		if (!areProcessesValid(packageToLoad)) {
			log.warn("Licencja systemu nie pozwala na procesy, kt\u00f3re chcesz za\u0142adowa\u0107.");
			throw new WrongProcessesException();
		}
	}
	
	public static boolean isMacProper(String mac) {
		if (mac == null) {
			mac = LicenseAccessor.getInstance().getMacAddress();
		}

		// licencja nieograniczona
		if (mac.equals(SKIP_VALUE)) {
			return true;
		}

		// Passes when any local interface's address string matches, ignoring case; if listing the
		// interfaces fails, the error is logged and the result is false.
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface .getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (getMacAddressAsString(ni).equalsIgnoreCase(mac)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	private static byte[] getMacAddress(NetworkInterface ni)
			throws SocketException {
		byte[] mac = null;

		if (ni != null) {
			mac = ni.getHardwareAddress();
		}

		return mac;
	}

	private static String getMacAddressAsString(NetworkInterface ni)
			throws SocketException, NullPointerException {
		Formatter formatter = new Formatter();
		byte[] mac = getMacAddress(ni);

		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				// Each byte becomes two uppercase hex digits joined by dashes: bytes 0x0A and 0xFF
				// give "0A-FF". An interface without a hardware address gives an empty string.
				formatter.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
			}
		}

		return formatter.out().toString();
	}

	/**
	 * Boolean form that logs instead of throwing. A false validate flag makes the license invalid
	 * outright; otherwise the MAC is always checked and the two date checks run only when the
	 * expiry is not SKIP_VALUE. Unlike validate, it checks neither counts nor process ids.
	 */
	public static boolean canLicenseBeLoad() {
		boolean isSystemDateProper = true;
		boolean isDateExpired = false;
		boolean isMacProper = true;
		boolean isLicenseValid = true;
		LicenseData ld = LicenseAccessor.getInstance();

		if (ld.getValidate()) {

			isMacProper = isMacProper(null);

			if (!skipDateExpired(null)) {
				isSystemDateProper = isSystemDateProper(null);
				isDateExpired = isDateExpired(null);
			}
			if (!isMacProper) {
				isLicenseValid = false;
				log.error("Adres MAC karty sieciowej nie zgadza si\u0119 z adresem MAC, dla kt\u00f3rego zosta\u0142a wygenerowana licencja.");
			}
			if (!isSystemDateProper) {
				isLicenseValid = false;
				log.error("Data systemowa jest wcze\u015bniejsza ni\u017c data wygenerowania licencji.");
			}
			if (isDateExpired) {
				isLicenseValid = false;
				log.error("Licencja czasowa wygas\u0142a.");
			}
		} else {
			isLicenseValid = false;
			log.error("Wyst\u0105pi\u0142y problemy z licencj\u0105 systemu");
		}

		return isLicenseValid;
	}

	/**
	 * The empty string means the parameters pass; otherwise the translated message of the first
	 * failing check is returned.
	 */
	public static String canLicenseBeLoaded(List<String> parameters) {
		try {
			canLicenseBeLoad(parameters);
			return "";
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			return e.getMessageTranslated();
		}
	}
	
	/**
	 * Sprawdza czy parametry nowej licencji pozwalają na jej załadowanie.
	 * @param parameters
	 * @throws LicenseException
	 */
	public static void canLicenseBeLoad(List<String> parameters) throws LicenseException {

		// ocena daty systemowej i daty waznosci
		if (!skipDateExpired(parameters.get(5))) {
			// Positions read from the decrypted list: 1 MAC, 2 user limit, 4 created date, 5
			// expiry, 6 process limit, 7 process ids joined by ";". Checks run in this order and
			// the first failure throws; the user and process limits are measured against the
			// current database.
			if (isDateExpired(parameters.get(5))) {
				throw new DateExpiredException();
			}
			if (!isSystemDateProper(parameters.get(4))) {
				throw new DateBeforeException();
			}
		}

		// sprawdzenie adresu MAC karty sieciowej
		if (!isMacProper(parameters.get(1))) {
			throw new MacInvalidException();
		}
		
		// ilosc uzytkownikow
		if (!isUsersCountProper(parameters.get(2))) {
			throw new TooManyUsersException();
		}
		
		// sprawdzenie maksymalnej ilosc definicji procesow
		if (!isDefProcessesCountProper(parameters.get(6))) {
			throw new TooManyProcessesException();
		}
		
		// sprawdzenie konkretnych id procesow 
		if (!isProcessesIdProper(Arrays.asList(parameters.get(7).split(";")))) { 
			throw new WrongProcessesException();
		}
		
	}

	/**
	 * Checks the license held by LicenseAccessor in a fixed order and throws the first failing
	 * check's exception: validate flag, expiry, signed dates from isDatesValid, MAC, users,
	 * process count, process ids. The two date checks run only when the expiry is not SKIP_VALUE.
	 */
	public static void validate(LicenseData ld) throws LicenseException {
		if (!LicenseAccessor.getInstance().getValidate()) {
			throw new LicenseInvalidException();
		}
		
		// ocena daty systemowej i daty waznosci wraz z podpisanymi datami
		if (!skipDateExpired(null)) {
			
			if (isDateExpired(null)) {
				throw new DateExpiredException();
			}
			
			if (!LicenseAccessor.getInstance().isDatesValid()) {
				throw new DatesInvalidException();
			}
			
		}
		
		// sprawdzenie adresu MAC karty sieciowej
		if (!isMacProper(null)) {
			throw new MacInvalidException();
		}
		
		// ilosc uzytkownikow
		if (!isUsersCountProper(null)) {
			throw new TooManyUsersException();
		}
		
		// sprawdzenie maksymalnej ilosc definicji procesow
		if (!isDefProcessesCountProper(null)) {
			throw new TooManyProcessesException();
		}
		
		// sprawdzenie konkretnych id procesow 
		if (!isProcessesIdProper(null)) {
			throw new WrongProcessesException();
		}
		

	}
	
	/**
	 * Never throws: a failure blocks everything and returns the translated message, while success
	 * unblocks and returns the empty string.
	 */
	public static String validateOnLogin() {
		LicenseData ld = LicenseAccessor.getInstance();

		try {
			validate(ld);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			ld.setErrorText(e.getMessageTranslated());
			ld.setIsAllBlocked(true);
			return ld.getErrorText();
		}

		ld.setIsAllBlocked(false);
		ld.setErrorText("");
		
		return ld.getErrorText();
	}
	
	/**
	 * Same state changes as validateOnLogin, but a failure is recorded and then rethrown to the
	 * caller.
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
		
		ld.setIsAllBlocked(false);
		ld.setErrorText("");
	}
	

	/**
	 * Matches by id only, against the id of the currently loaded license data.
	 */
	public static boolean compareLicense(License license){
		
		if(license.getId().equals(LicenseAccessor.getInstance().getId())){
			return true;
		}
		
		return false;
		
	}

}

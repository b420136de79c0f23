/*
 * Validates an imported organizational structure (groups, organizational units, positions and
 * users, each a list of rows keyed by column name) and throws StructureValidationException when
 * any check fails. Each sheet's symbols are recorded in instance sets, and later sheets resolve
 * references through groupExist, ouExist and positionExist, so the sheets must be validated in the
 * fixed order validateStructure uses. The mode string decides where a reference may be found:
 * "OVERRIDE" accepts only symbols from the imported sheets, while other modes also ask the system
 * finders. "APPEND" additionally rejects positions already held by another user. Duplicates are
 * found through multimaps from value to cell aliases.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.plannedtask.administration.structure.IStructureValidator;
import com.valdador.cuf.plannedtask.administration.structure.exception.StructureValidationException;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.license.LicenseVerificator;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Prototype scope matters because the existence sets and mode are instance state filled during
 * validation; a shared instance would carry symbols from one import into the next. Named apart
 * from the older helper.StructureValidator bean, which stands beside it.
 */
@Component("importOrgStructureValidator")
@Scope("prototype")
public class StructureValidator implements IStructureValidator {

	/**
	 * Each message ends with an opening quote; checkDuplicates appends the value, the closing
	 * quote and the list of cells.
	 */
	private final String GROUP_DUPLICATED_MESSAGE = "W arkuszu Grupy zdefiniowano wiele grup o nazwie: \"";
	private final String ORG_UNIT_DUPLICATED_MESSAGE = "W arkuszu Jednostki organizacyjne zdefiniowano wiele jednostek o symbolu: \"";
	private final String POSITION_DUPLICATED_MESSAGE = "W arkuszu Stanowiska zdefiniowano wiele stanowisk o symbolu: \"";
	private final String USER_DUPLICATED_MESSAGE = "W arkuszu Użytkownicy zdefiniowano wielu użytkowników o nazwie: \"";
	private final String USER_POSITION_DUPLICATED_MESSAGE = "W arkuszu Użytkownicy zdefiniowano wiele stanowisk o symbolu: \"";
	/**
	 * The local part is word characters, hyphens or apostrophes in dot-separated segments. The
	 * host is either dotted labels ending in a 2 to 6 letter suffix or four dot-separated groups
	 * of 1 to 3 digits, optionally followed by a colon and exactly four digits.
	 */
	private static final Pattern emailPattern = Pattern.compile(
			"^[\\w-']+(\\.[\\w-']+)*@([A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*?\\.[A-Za-z]{2,6}|(\\d{1,3}\\.){3}\\d{1,3})(:\\d{4})?$");
	/**
	 * Messages are logged under the StructureImporter logger name, not this class.
	 */
	private static final Logger log = ContextLogger.getLogger(StructureImporter.class);
	@Autowired
	private UserService userService;
	@Autowired
	private DomainService domainService;
	@Autowired
	private OrganizationalUnitFinder ouFinder;
	@Autowired
	private PositionFinder posFinder;
	@Autowired
	private UserFinder userFinder;

	/**
	 * A symbol counts as existing as soon as the sheet defining it has been validated; these sets
	 * are never cleared by this class.
	 */
	Set<String> usersExisting = new HashSet<>();
	Set<String> groupsExisting = new HashSet<>();
	Set<String> ouExisting = new HashSet<>();
	Set<String> posExisting = new HashSet<>();
	Set<String> dirPos = new HashSet<>();

	/**
	 * Compared against "OVERRIDE", "APPEND" and "STANDARD"; set on each validateStructure call
	 * before any lookup reads it.
	 */
	private String mode;

	@Override
	public void validateStructure(StructureData sd, String mode) {
		// Insertion order keeps the logged errors in sheet order, and identical message texts are
		// logged once.
		Set<String> errors = new LinkedHashSet<>();
		this.mode = mode;
		// Groups and organizational units must be validated before positions and users, since
		// their existence sets are read by the later steps.
		validateGroups(sd.getGroups(), errors);
		validateOrgUnits(sd.getOrgUnits(), sd.getPositions(), errors);
		validatePosition(sd.getPositions(), errors);
		validateUsers(sd.getUsers(), errors);
		// Every error is only logged; the thrown exception carries no message, so callers learn
		// the details only from the log.
		if (!errors.isEmpty()) {
			log.error("Znaleziona liczba błędów: {}", errors.size());
			for (String error : errors) {
				log.error(error);
			}
			throw new StructureValidationException();
		}
	}

	private void validateUsers(List<Map<String, CellValue<String>>> list, Set<String> errors) {
		// Domain names are fetched once per validation rather than once per row.
		List<String> domainsExisting = domainService.getDomainList().stream().map(d -> d.getDomainName())
				.collect(Collectors.toList());
		// Keys are the normalized names from prepareUserName, so "Jan" and "jan" in two rows are
		// reported as duplicates.
		Multimap<String, String> userNames = LinkedHashMultimap.create();
		Multimap<String, String> userPositions = LinkedHashMultimap.create();
		for (Map<String, CellValue<String>> map : list) {
			CellValue<String> userName = map.get("userName");
			CellValue<String> groups = map.get("groups");
			CellValue<String> positions = map.get("positions");
			CellValue<String> email = map.get("email");
			CellValue<String> withoutActivation = map.get("withoutActivation");
			// Rows must contain the userName, groups, positions and email cells, because they are
			// dereferenced without a null check; only withoutActivation may be absent.
			String userPositionsValue = positions.getValue();
			if (StringUtils.hasText(userPositionsValue)) {
				// A symbol appearing in two rows is reported by the later duplicate check; "P1;P1"
				// in one cell is stored once, because the multimap drops repeated key-value pairs.
				for (String position : userPositionsValue.split(";")) {
					userPositions.put(position, positions.getAlias());
				}
			}
			if (!StringUtils.hasText(userName.getValue())) {
				errors.add("Login nie może być pusty. Proszę sprawdzić arkusz: " + userName.getSheetName()
						+ " komórka: " + userName.getAlias());
			} else {
				// The domain is checked as written, before the login is lowercased.
				checkDomains(userName, domainsExisting, errors);
				// prepareUserName always returns a key, even after it records an error, so
				// malformed names still take part in the duplicate check.
				userNames.put(prepareUserName(userName, errors), userName.getAlias());
			}
			if (StringUtils.hasText(email.getValue())) {
				// An empty email is allowed; only a non-blank one must match the pattern.
				if (!checkMail(email))
					errors.add("Użytkownik: " + userName.getValue() + " posiada niepoprawny email: " + email.getValue()
							+ ". Proszę sprawdzić arkusz Użytkownicy komórka: " + email.getAlias());
			}

			if (!StringUtils.hasText(groups.getValue())) {
				errors.add("Grupa użytkownika nie może być pusta. Proszę sprawdzić arkusz: " + groups.getSheetName()
						+ " komórka: " + groups.getAlias());
			} else {
				checkGroups(groups, errors);
			}
			if (StringUtils.hasText(positions.getValue())) {
				checkPositions(positions, userName.getValue(), errors);
			}
			if (withoutActivation != null) {
				String value = withoutActivation.getValue();
				// A blank value is accepted; otherwise only exactly "0" or "1" passes, so " 1" is
				// rejected.
				if (StringUtils.hasText(value) && !value.equals("0") && !value.equals("1"))
					errors.add("Kolumna Bez aktywacji: może zawierać tylko wartości 1 lub 0. Proszę sprawdzić arkusz: "
							+ withoutActivation.getSheetName() + " komórka: " + withoutActivation.getAlias());
			}
		}
		// Duplicates can only be judged after every row has been collected.
		checkDuplicates(userNames, USER_DUPLICATED_MESSAGE, errors);
		checkDuplicates(userPositions, USER_POSITION_DUPLICATED_MESSAGE, errors);
		validateUserNumber(list, errors);
	}

	private void validateUserNumber(List<Map<String, CellValue<String>>> list, Set<String> errors) {
		// In OVERRIDE every sheet row counts toward the limit.
		if (mode.equals("OVERRIDE")) {
			if (!LicenseVerificator.areNextUsersAllowed(list.size(), 0L)) {
				errors.add("Przekroczono limit użytkowników");
			}
		}
		if (mode.equals("APPEND") || mode.equals("STANDARD")) {
			// In APPEND and STANDARD only rows whose cell value, as written, matches no existing
			// user name count as new. Any other mode skips the limit check entirely.
			Set<String> existingUsers = userFinder.getAll().stream().map(User::getUserName).collect(Collectors.toSet());

			List<String> newUsers = list.stream().map(map -> map.get("userName").getValue())
					.filter(userName -> !existingUsers.contains(userName)).collect(Collectors.toList());

			if (!LicenseVerificator.areNextUsersAllowed(newUsers.size())) {
				errors.add("Przekroczono limit użytkowników");
			}
		}
	}

	// Domain users ("domain/login") keep the domain part as is, only the login is lowercased
	private String prepareUserName(CellValue<String> userName, Set<String> errors) {
		// A limit of -1 keeps trailing empty parts, so "dom/" gives ["dom", ""] and is caught as a
		// blank login instead of passing as a plain name.
		String[] splitted = userName.getValue().split("/", -1);
		validateSplittedName(splitted, userName.getAlias(), errors);

		// "CORP/JKowalski" becomes "CORP/jkowalski" and "JKowalski" becomes "jkowalski"; a value
		// with several slashes is lowercased whole after its error is recorded.
		if (splitted.length == 2) {
			return new StringBuilder(splitted[0]).append("/").append(splitted[1].toLowerCase()).toString();
		} else {
			return userName.getValue().toLowerCase();
		}
	}

	/**
	 * A single part is a plain login and passes; two parts need both sides non-blank, and three or
	 * more are always rejected.
	 */
	private void validateSplittedName(String[] name, String alias, Set<String> errors) {
		if (name.length == 2) {
			if (!StringUtils.hasText(name[0]) || !StringUtils.hasText(name[1])) {
				errors.add(
						"Niepoprawna nazwa użytkownika domenowego. Proszę sprawdzić arkusz: Użytkownicy komórka: "
								+ alias);
			}
		} else if (name.length > 2) {
			errors.add("Niepoprawna nazwa użytkownika domenowego. Proszę sprawdzić arkusz: Użytkownicy komórka: "
					+ alias);
		}
	}

	private void checkPositions(CellValue<String> positions, String userName,
			Set<String> errors) {
		// Symbols are not trimmed, so "A; B" looks up " B".
		String[] symbols = positions.getValue().split(";");
		for (String symbol : symbols) {
			if (!positionExist(symbol))
				errors.add("Nie znaleziono stanowiska: \"" + symbol + "\" w arkuszu: " + positions.getSheetName()
						+ ". Proszę sprawdzić komórkę: " + positions.getAlias());
			if ("APPEND".equals(mode))
				checkPositionAvailable(positions, symbol, userName, errors);
			
		}
	}
	
	private void checkPositionAvailable(CellValue<String> positions, String symbol, String user, Set<String> errors) {
		// A position is treated as available when it is not found, has no user, or already belongs
		// to the same user name as written in the cell.
		Position position = posFinder.findBySymbol(symbol, "user");
		
		if (position == null || position.getUser() == null || user.equals(position.getUser().getUserName())) {
			return;
		}
		
		final String username = position.getUser().getUserName();
		errors.add("Stanowisko \"" + symbol + "\" przypisane do użytkownika w arkuszu \"" + positions.getSheetName()
                + "\" w komórce " + positions.getAlias() + " nie jest dostępne. Przypisane jest ono aktualnie do użytkownika \"" + username + "\".");
		
	}	
	
	private void validatePosition(List<Map<String, CellValue<String>>> list, Set<String> errors) {
		Multimap<String, String> multimap = LinkedHashMultimap.create();
		// Holds cells whose higher position was not yet resolvable, for a second pass after all
		// rows are seen.
		Set<CellValue<String>> hpos = new HashSet<>();
		for (Map<String, CellValue<String>> map : list) {
			CellValue<String> name = map.get("name");
			CellValue<String> symbol = map.get("symbol");
			CellValue<String> higherPosition = map.get("higherPosition");
			CellValue<String> orgUnit = map.get("orgUnit");
			CellValue<String> roles = map.get("roles");
			if (!StringUtils.hasText(name.getValue())) {
				errors.add("Stanowisko nie może być puste. Proszę sprawdzić arkusz: " + symbol.getSheetName()
						+ " komórka: " + name.getAlias());
			}
			if (!StringUtils.hasText(symbol.getValue())) {
				errors.add("Symbol stanowiska nie może być pusty. Proszę sprawdzić arkusz: " + symbol.getSheetName()
						+ " komórka: " + symbol.getAlias());
			} else {
				multimap.put(symbol.getValue(), symbol.getAlias());
			}
			// Higher positions may be defined further down the sheet, so they are rechecked after the loop
			if (StringUtils.hasText(higherPosition.getValue()))
				if (!positionExist(higherPosition.getValue()))
					hpos.add(higherPosition);
			if (StringUtils.hasText(orgUnit.getValue())) {
				if (!ouExist(orgUnit.getValue()))
					errors.add("Nie znaleziono jednostki organizacyjnej: \"" + orgUnit.getValue() + "\" w arkuszu: "
							+ orgUnit.getSheetName() + ". Proszę sprawdzić komórkę: " + orgUnit.getAlias());
			}
			checkRole(roles, errors);
			// Added after the row's own checks, so only later rows and the second pass can see
			// this symbol.
			posExisting.add(symbol.getValue());
		}
		// Example: row 1 names higher position "B" before row 2 defines "B"; the first pass parks
		// the cell here, and by now "B" is in posExisting, so no error is raised.
		for (CellValue<String> pos : hpos) {
			if (!positionExist(pos.getValue())) {
				errors.add("Nie znaleziono stanowiska: \"" + pos.getValue() + "\" w arkuszu: " + pos.getSheetName()
						+ ". Proszę sprawdzić komórkę: " + pos.getAlias());
			}
		}
		checkDuplicates(multimap, POSITION_DUPLICATED_MESSAGE, errors);
	}

	// In OVERRIDE mode only positions from the imported sheet count, otherwise the system is checked too
	private boolean positionExist(String symbol) {
		// Symbols from the sheet win first; the finder is asked only outside OVERRIDE.
		if (posExisting.contains(symbol))
			return true;
		if ("OVERRIDE".equals(mode))
			return false;
		if (posFinder.findBySymbol(symbol) == null)
			return false;
		else
			return true;
	}

	/**
	 * Same lookup order as positionExist, applied to organizational unit symbols.
	 */
	private boolean ouExist(String symbol) {
		if (ouExisting.contains(symbol))
			return true;
		if ("OVERRIDE".equals(mode))
			return false;
		if (ouFinder.findBySymbol(symbol) == null)
			return false;
		else
			return true;
	}

	private void validateOrgUnits(List<Map<String, CellValue<String>>> list,
			List<Map<String, CellValue<String>>> positions, Set<String> errors) {
		Multimap<String, String> multimap = LinkedHashMultimap.create();
		// Every non-blank higher unit is checked after the loop, so a unit may refer to one
		// defined further down the sheet.
		Set<CellValue<String>> hous = new HashSet<>();
		for (Map<String, CellValue<String>> map : list) {
			CellValue<String> name = map.get("name");
			CellValue<String> symbol = map.get("symbol");
			CellValue<String> higherOrgUnit = map.get("higherOrgUnit");
			CellValue<String> directorPosition = map.get("directorPosition");
			if (!StringUtils.hasText(name.getValue())) {
				errors.add("Jednostka organizacyjna nie może być pusta. Proszę sprawdzić arkusz: "
						+ symbol.getSheetName() + " komórka: " + name.getAlias());
			}
			if (!StringUtils.hasText(symbol.getValue())) {
				errors.add("Symbol jednostki organizacyjnej nie może być pusty. Proszę sprawdzić arkusz: "
						+ symbol.getSheetName() + " komórka: " + symbol.getAlias());
			} else {
				multimap.put(symbol.getValue(), symbol.getAlias());
			}
			if (StringUtils.hasText(higherOrgUnit.getValue()))
				hous.add(higherOrgUnit);
			if (StringUtils.hasText(directorPosition.getValue())) {
				// Position symbols are not yet in posExisting at this point, so in OVERRIDE the
				// director is matched directly against the raw positions sheet; in other modes it
				// is not checked here.
				if ("OVERRIDE".equals(mode)) {
					checkPositionsInTemplate(positions, directorPosition, symbol, errors);
				}
				dirPos.add(directorPosition.getValue());
			}
			ouExisting.add(symbol.getValue());
		}
		for (CellValue<String> hou : hous) {
			if (!ouExist(hou.getValue())) {
				errors.add("Nie znaleziono jednostki nadrzędnej: \"" + hou.getValue() + "\" w arkuszu: "
						+ hou.getSheetName() + ". Proszę sprawdzić komórkę: " + hou.getAlias());
			}
		}
		checkDuplicates(multimap, ORG_UNIT_DUPLICATED_MESSAGE, errors);
	}

	private void validateGroups(List<Map<String, CellValue<String>>> list, Set<String> errors) {
		Multimap<String, String> multimap = LinkedHashMultimap.create();
		for (Map<String, CellValue<String>> map : list) {
			CellValue<String> name = map.get("name");

			if (!StringUtils.hasText(name.getValue())) {
				errors.add("Nazwa grupy nie może być pusta. Proszę sprawdzić arkusz: " + name.getSheetName()
						+ " komórka: " + name.getAlias());
			} else {
				multimap.put(name.getValue(), name.getAlias());
			}
			// Added even when blank, unlike the duplicate map.
			groupsExisting.add(name.getValue());
		}
		checkDuplicates(multimap, GROUP_DUPLICATED_MESSAGE, errors);
	}

	private void checkGroups(CellValue<String> groups, Set<String> errors) {
		// Each ";"-separated group must exist; values are not trimmed.
		String[] roles = groups.getValue().split(";");
		for (String role : roles) {
			if (!groupExist(role)) {
				errors.add("Nie znaleziono grupy: \"" + role + "\" w arkuszu: " + groups.getSheetName()
						+ ". Proszę sprawdzić komórkę: " + groups.getAlias());
			}
		}
	}

	private void checkDomains(CellValue<String> userName, List<String> domainsExisting, Set<String> errors) {
		// Without a limit, "dom/" splits into one part, so only a value with exactly one slash and
		// two non-empty parts has its domain checked.
		String[] splitted = userName.getValue().split("/");
		if (splitted.length == 2) {
			String domain = splitted[0];
			if (!domainsExisting.contains(domain)) {
				errors.add("Domena: \"" + domain + "\" nie istnieje w systemie, Proszę sprawdzić arkusz: "
						+ userName.getSheetName() + ", komórkę: " + userName.getAlias());
			}
		}

	}

	private boolean groupExist(String groupName) {
		if (groupsExisting.contains(groupName))
			return true;
		if ("OVERRIDE".equals(mode))
			return false;
		// Reached only outside OVERRIDE, when the group is not in the imported sheet.
		UserGroup userGroup = userService.getGroup(groupName);
		if (userGroup == null)
			return false;
		else
			return true;
	}

	/**
	 * Blank roles are allowed; each ";"-separated id is resolved on its own.
	 */
	private void checkRole(CellValue<String> sRoles, Set<String> errors) {
		if (StringUtils.hasText(sRoles.getValue())) {
			String[] roles = sRoles.getValue().split(";");
			for (String role : roles) {
				Role foundRole = getRole(role, sRoles);
				if (foundRole == null)
					errors.add("Rola o id: " + role + " nie istnieje w systemie. Proszę sprawdzić arkusz:"
							+ sRoles.getSheetName() + " komórka: " + sRoles.getAlias());
			}
		}
	}

	private Role getRole(String roleId, CellValue<String> sRoles) {
		// Resolution is delegated to the role helper from CUFFactory; a null result means the role
		// is reported as missing.
		return CUFFactory.getRoleHelper().getRole(roleId, sRoles);
	}

	private boolean checkMail(CellValue<String> email) {
		// matches() requires the whole value to fit the pattern, not just a part of it.
		Matcher matcher = emailPattern.matcher(email.getValue());
		return matcher.matches();
	}

	/**
	 * Keys come out in first-insertion order. Example: "P1" at B2 and B5 yields the message, then
	 * P1, then "\". Sprawdź komórki: B2, B5".
	 */
	private void checkDuplicates(Multimap<String, String> duplicates, String message, Set<String> errors) {
		for (String name : duplicates.keySet()) {
			Collection<String> cells = duplicates.get(name);
			if (cells.size() > 1) {
				errors.add(message + name + "\". Sprawdź komórki: "
						+ StringUtils.collectionToDelimitedString(cells, ", "));
			}
		}
	}

	private void checkPositionsInTemplate(List<Map<String, CellValue<String>>> positions,
			CellValue<String> directorPosition, CellValue<String> symbol, Set<String> errors) {
		// This matches the director position against the symbol column of every position row.
		for (Map<String, CellValue<String>> position : positions) {
			// Every position row must contain a symbol cell, because it is dereferenced directly.
			String positionSymbol = position.get("symbol").getValue();
			if (StringUtils.hasText(positionSymbol) && positionSymbol.equals(directorPosition.getValue())) {
				return;
			}
		}
		// Reached only when no position row carries the director's symbol.
		errors.add("Nie znaleziono stanowiska: \"" + directorPosition.getValue() + "\" jednostki organizacyjnej: \""
				+ symbol.getValue() + "\" w arkuszu: Stanowiska. Sprawdź arkusz: " + directorPosition.getSheetName()
				+ " komórka: " + directorPosition.getAlias());
	}

}

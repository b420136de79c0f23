/*
 * Converts between SystemParameter entities and editable transfer objects, in both directions.
 * create renders the value as text, looks up translations of the parameter and category keys
 * through the server-scope translators, copies combo values, and flags keys present in the Shark
 * properties. convert goes the other way and builds a new SystemParameter from the type, key,
 * category, combo values, removable flag and value held in the object. sort orders a list of these
 * objects by key.
 */
package com.valdador.pwfl.administration.system;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Dto obiektu parametru kategorii; globalnych ustawien systemowych.
 */
public class SystemParameterDto {

	private static Logger log = Logger.getLogger(SystemParameterDto.class);

	private Long id;

	private String parameterKey;

	private String parameterDescription;

	private String parameterType;

	private String categoryName;

	private String categoryKey;

	private List<ComboValueDto> comboValues;

	private String value;

	/**
	 * Defaults to true for objects not built by create; create overwrites it from the entity.
	 */
	private boolean removable = true;

	private boolean inConfFile = false;

	/**
	 * Set by create only when decrypting the value fails; in that case value stays null.
	 */
	private String errorMessage;

	public String getParameterKey() {
		return parameterKey;
	}

	public void setParameterKey(String parameterKey) {
		this.parameterKey = parameterKey;
	}

	public String getParameterDescription() {
		return parameterDescription;
	}

	public void setParameterDescription(String parameterDescription) {
		this.parameterDescription = parameterDescription;
	}

	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}

	public List<ComboValueDto> getComboValues() {
		return comboValues;
	}

	public void setComboValues(List<ComboValueDto> comboValues) {
		this.comboValues = comboValues;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isInConfFile() {
		return inConfFile;
	}

	public void setInConfFile(boolean inConfFile) {
		this.inConfFile = inConfFile;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Tworzy obiekt dto parametru systemowego na podstawie obiektu parametru systemowego.
	 * 
	 * @param parameter obiekt parametru systemowego
	 * @return obiekt dto parametru systemowego
	 */
	public static SystemParameterDto create(SystemParameter parameter) {
		SystemParameterDto parameterDto = new SystemParameterDto();
		String key = parameter.getKey();
		// A DecryptingException is caught so one unreadable value still yields a usable object,
		// with the failure reported through errorMessage instead.
		try {
			String stringValue = getStringValue(parameter);
			parameterDto.setValue(stringValue);
		} catch (DecryptingException ex) {
			log.error(ex.getMessage(), ex);
			parameterDto.errorMessage = MessageHelper.getMessage("Problem_z_pobraniem_hasla", new Object[]{key});
		}
		parameterDto.setParameterKey(key);
		List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
		String paramDescription = getMessage(key, translators);
		// getMessage returns the key itself when no translator knows it, so an untranslated key
		// gets an empty description rather than a copy of the key.
		if (paramDescription.equals(key)) {
			parameterDto.setParameterDescription("");
		} else {
			parameterDto.setParameterDescription(getMessage(key, translators));
		}

		parameterDto.setParameterType(parameter.getParameterType().toString());
		parameterDto.setComboValues(getComboValues(parameter.getComboValues()));
		// categoryName holds the translated category key for display, while categoryKey keeps the
		// raw key that convert uses to build the Category.
		parameterDto.setCategoryName(getMessage(parameter.getCategory().getKey(), translators));
		parameterDto.categoryKey = parameter.getCategory().getKey();
		parameterDto.setRemovable(parameter.isRemovable());
		parameterDto.setId(parameter.getId());
		// Marks the parameter as also present in the Shark engine properties, matched by exact
		// key.
		if (Shark.getInstance().getProperties().containsKey(key)) {
			parameterDto.setInConfFile(true);
		}
		return parameterDto;
	}

	/**
	 * Pobiera wartosc parametru w postaci tekstowej.
	 * 
	 * @param parameter obiek parametru systemowego
	 * @return wartosc parametru systemowego
	 */
	private static String getStringValue(SystemParameter parameter) {
		Object value = parameter.getValue();
		if (value != null) {
			// DOUBLE values use '.' as the separator whatever the default locale is, and the
			// pattern has no grouping. For example, 1234.5 becomes "1234.5" and 2.0 becomes "2",
			// because an empty fraction is dropped. Fraction digits are kept up to 20.
			if (parameter.getParameterType() == ParameterType.DOUBLE) {
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				symbols.setDecimalSeparator('.');
				DecimalFormat format = new DecimalFormat("#.#", symbols);
				format.setMaximumFractionDigits(20);
				format.setMaximumIntegerDigits(20);
				return format.format(value);
			} else {
				return value.toString();
			}
		}
		// A null value is shown as an empty string, never as "null".
		return "";
	}

	/**
	 * Tworzy liste dto z wartosci combolisty parametru systemowego.
	 * 
	 * @param comboValues lista wartosci dla combolist
	 * @return lista dto wartosci dla combolist
	 */
	private static List<ComboValueDto> getComboValues(List<ComboValue> comboValues) {
		List<ComboValueDto> list = Lists.newArrayList();
		// Copies the id and value of each entry and keeps the list order.
		for (ComboValue comboValue : comboValues) {
			list.add(new ComboValueDto(comboValue.getId(), comboValue.getValue()));
		}
		return list;
	}

	/**
	 * Pobiera tlumaczenie klucza od pierwszego translatora, ktory je posiada.
	 * 
	 * @param value klucz z bazy danych
	 * @param translators narzedzie tlumaczace
	 * @return tlumaczenie klucza z bazy danych
	 */
	private static String getMessage(String value, List<Translator> translators) {
		
		boolean foundTranslation = false;
		String translation = value;
		// The list order decides precedence: the first translator that does not throw
		// NoTranslationException wins. For example, with translators [A, B], if A throws and B
		// returns "X", the result is "X". If every translator throws, the key is returned
		// unchanged.
		for (Translator translator: translators) {
			try {
				translation = translator.getMessage(value);
				foundTranslation = true;
				break;
			} catch (NoTranslationException ex) {
				continue;
			}
		}
		
		if (!foundTranslation) {
			log.debug("No translation for key " + value);
		}
		return translation;
	}

	/**
	 * Konwertuje obiekt dto do obiektu parametru systemowego.
	 * 
	 * @return obiekt parametru systemowego
	 */
	public SystemParameter convert() {
		// parameterType must exactly match the name of a ParameterType constant, otherwise valueOf
		// throws IllegalArgumentException. The id is not copied, so the result is a new, unsaved
		// entity.
		SystemParameter parameter = new SystemParameter(new Category(categoryKey != null ? categoryKey : categoryName), ParameterType.valueOf(parameterType),
				parameterKey);
		if (comboValues != null) {
			List<ComboValue> combos = new LinkedList<ComboValue>();
			for (ComboValueDto valueDto : comboValues) {
				// Each combo entry is rebuilt against the new parameter, and its dto id is not
				// carried over.
				ComboValue comboValue = new ComboValue(parameter, valueDto.getValue());
				combos.add(comboValue);
			}
			parameter.setComboValues(combos);
		}
		parameter.setRemovable(removable);
		// A null value is skipped, so a parameter whose decryption failed in create keeps the
		// default value of a new SystemParameter.
		if (value != null) {
			parameter.setValue(value);
		}
		return parameter;
	}

	/**
	 * Sortuje alfabetycznie (bez uwzgledniania wielkosci liter) parametry systemowe.
	 * 
	 * @param parameters parametry do posortowania
	 */
	public static void sort(List<SystemParameterDto> parameters) {
		// Sorts the caller's list in place, ignoring case. Collections.sort is stable, so keys
		// that differ only in case keep their existing order.
		Collections.sort(parameters, new Comparator<SystemParameterDto>() {
			@Override
			public int compare(SystemParameterDto o1, SystemParameterDto o2) {
				String key1 = o1.getParameterKey();
				String key2 = o2.getParameterKey();
				return key1.compareToIgnoreCase(key2);
			}
		});
	}

}

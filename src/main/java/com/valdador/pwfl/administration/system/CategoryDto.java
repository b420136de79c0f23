package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Dto obiektu kategorii; globalnych ustawien systemowych.
 */
public class CategoryDto {

	private static final Logger log = Logger.getLogger(CategoryDto.class);

	private String categoryName;

	private List<SystemParameterDto> systemParameters;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public List<SystemParameterDto> getSystemParameters() {
		return systemParameters;
	}

	public void setSystemParameters(List<SystemParameterDto> systemParameters) {
		this.systemParameters = systemParameters;
	}

	/**
	 * Tworzy obiekt dto parametru kategorii systemowych na podstawie obiektu parametru kategorii systemowych.
	 * 
	 * @param category obiekt parametru kategorii systemowych
	 * @return obiekt dto parametru kategorii systemowych
	 */
	public static CategoryDto create(Category category) {
		CategoryDto categoryDto = new CategoryDto();

		List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
		String categoryTranslation = getMessage(category.getKey(), translators);		
		// When no translator knows the key, getMessage returns the key itself, so the name is the
		// bare key; otherwise it is shown as "key (translation)", keeping the raw key visible next
		// to its translation.
		if (categoryTranslation.equals(category.getKey())) {
			categoryDto.setCategoryName(categoryTranslation);
		} else {
			categoryDto.setCategoryName(category.getKey() + " (" + categoryTranslation + ")");
		}
		
		// The parameters come from a Set, so their order here is not fixed; sort puts them in key
		// order later.
		List<SystemParameterDto> parametersList = new LinkedList<>();
		Set<SystemParameter> parameters = category.getSystemParameters();
		for (SystemParameter systemParameter : parameters) {
			parametersList.add(SystemParameterDto.create(systemParameter));
		}
		categoryDto.setSystemParameters(parametersList);
		
		return categoryDto;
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
		for (Translator translator: translators) {
			try {
				// Translators are tried in list order and the first one that does not throw wins;
				// later translators are never asked for that key.
				translation = translator.getMessage(value);
				foundTranslation = true;
				break;
			} catch (NoTranslationException ex) {
				continue;
			}
		}
		
		// Missing translations are logged only at debug level and the key itself is returned, so a
		// category without a translation still gets a usable name.
		if (!foundTranslation) {
			log.debug("No translation for category " + value);
		}
		return translation;
	}
	
	/**
	 * Sortuje alfabetycznie (bez uwzgledniania wielkosci liter) listy kategorii systemowych.
	 * 
	 * @param categories dto obiektow kategorii, ktore maja byc poskortowane
	 */
	public static void sort(List<CategoryDto> categories) {
		// Names are compared ignoring case, so "abc" and "ABC" compare as equal and the sort,
		// being stable, keeps their input order. A null categoryName would throw here.
		Collections.sort(categories, new Comparator<CategoryDto>() {
			@Override
			public int compare(CategoryDto o1, CategoryDto o2) {
				String name1 = o1.getCategoryName();
				String name2 = o2.getCategoryName();
				return name1.compareToIgnoreCase(name2);
			}
		});
		
		// The sort also orders the parameter list inside each category, so callers need only one
		// call per category list.
		for (CategoryDto category : categories) {
			List<SystemParameterDto> parameters = category.getSystemParameters();
			SystemParameterDto.sort(parameters);
		}
	}

}

/*
 * Builds the administration view of a category: a display name that joins the category key with
 * its server-side translation, plus one parameter DTO per system parameter. Instances sort by that
 * display name, ignoring case, through compareTo.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CategoryDto implements Comparable<CategoryDto> {

    private Long id;
    private String categoryName;
    private List<SystemParameterDto> systemParameters;

    public static CategoryDto create(Category category) {
        List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
        String categoryTranslation = TranslationSupport.getMessage(category.getKey(), translators);
        // The bracketed form is used only when the translated text differs from the key, so "mail"
        // translated to "E-mail" shows as "mail (E-mail)", and an unchanged lookup leaves the bare
        // key.
        if (!categoryTranslation.equals(category.getKey())) {
            categoryTranslation = category.getKey() + " (" + categoryTranslation + ")";
        }
        Set<SystemParameter> parameters = category.getSystemParameters();
        // The list keeps the iteration order of the category's parameter set and holds one entry
        // per parameter, with no sorting applied here.
        List<SystemParameterDto> parametersList = parameters.stream()
                .map(SystemParameterDto::create)
                .collect(Collectors.toCollection(LinkedList::new));

        CategoryDto categoryDto = new CategoryDto();
        categoryDto.setCategoryName(categoryTranslation);
        categoryDto.setId(category.getId());
        categoryDto.setSystemParameters(parametersList);
        return categoryDto;
    }

    @Override
    public int compareTo(CategoryDto toCompare) {
        String name1 = getCategoryName();
        String name2 = toCompare.getCategoryName();
        // Both display names must be non-null, and names that differ only in letter case compare
        // as equal.
        return name1.compareToIgnoreCase(name2);
    }
}

/*
 * Export form of a category that keeps the raw key, with no translation, and converts each system
 * parameter to its export DTO. Instances sort by key, ignoring case.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class CategoryExportDto implements Comparable<CategoryExportDto> {
    private String key;
    private List<SystemParameterExportDto> parameters;

    public static CategoryExportDto create(Category category) {
        // The parameter order is whatever the category's set yields when iterated.
        List<SystemParameterExportDto> parametersDto = category.getSystemParameters().stream()
                .map(parameter -> SystemParameterExportDto.convert(parameter))
                .collect(Collectors.toList());
        CategoryExportDto categoryDto = new CategoryExportDto();
        categoryDto.setKey(category.getKey());
        categoryDto.setParameters(parametersDto);
        return categoryDto;
    }

    @Override
    public int compareTo(CategoryExportDto toCompare) {
        // Keys must be non-null, and "Mail" versus "mail" compares as 0 here, while the generated
        // equals compares fields exactly and treats them as different.
        String key1 = this.key;
        String key2 = toCompare.getKey();
        return key1.compareToIgnoreCase(key2);
    }
}

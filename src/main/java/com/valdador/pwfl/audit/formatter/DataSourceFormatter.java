/*
 * Turns the raw audit parameters of a data-source change into an ordered map for display, keyed by
 * AuditParamsNames constant names. Each known input key is read once, and only values that are not
 * blank produce an entry. The type and operation values go through the private translators below
 * via the inherited formatTextValueChange, and the cache flag goes through translateBooleanValue
 * with the current locale. Any exception is logged and turns the whole result into an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class DataSourceFormatter extends Formatter {

    private final String idKey = "id";
    private final String typeKey = "type";
    private final String operationKey = "operation";
    private final String categoryKey = "category";
    private final String nameKey = "name";
    private final String descriptionKey = "description";
    private final String replaceSemicolonsKey = "replaceSemicolons";
    private final String cacheKey = "cache";
    private final String cacheExpirationKey = "cacheExpiration";

    /**
     * Output order is fixed by the order of the puts into the LinkedHashMap, not by the input map,
     * so id always comes before type, then operation and so on.
     */
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
        try {
            var id = jsonMap.get(idKey);
            var type = jsonMap.get(typeKey);
            var operation = jsonMap.get(operationKey);
            var category = jsonMap.get(categoryKey);
            var name = jsonMap.get(nameKey);
            var description = jsonMap.get(descriptionKey);
            var replaceSemicolons = jsonMap.get(replaceSemicolonsKey);
            var cache = jsonMap.get(cacheKey);
            var cacheExpiration = jsonMap.get(cacheExpirationKey);
            // The locale is read from the Spring thread-bound context once per call, and only the
            // cache entry uses it.
            var locale = LocaleContextHolder.getLocale();

            var formattedMap = new LinkedHashMap<String, String>();

            // isNotBlank skips null, empty and whitespace-only values, so an input of "  " for id
            // produces no DATASOURCE_ID entry at all.
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(type)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_TYPE.name(), formatTextValueChange(type, this::translateDateSourceType));
            }
            if (StringUtils.isNotBlank(operation)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_OPERATION.name(), formatTextValueChange(operation, this::translateDataSourceOperation));
            }
            if (StringUtils.isNotBlank(category)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_CATEGORY.name(), formatTextValueChange(category));
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_NAME.name(), formatTextValueChange(name));
            }
            if (StringUtils.isNotBlank(description)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_DESCRIPTION.name(), formatTextValueChange(description));
            }
            if (StringUtils.isNotBlank(replaceSemicolons)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_REPLACE_SEMICOLONS.name(), formatTextValueChange(replaceSemicolons));
            }
            if (StringUtils.isNotBlank(cache)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_CACHE.name(), translateBooleanValue(cache, locale));
            }
            if (StringUtils.isNotBlank(cacheExpiration)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_CACHE_EXPIRATION.name(), formatTextValueChange(cacheExpiration));
            }

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * The registry bean is fetched from the Spring context on every call; when it has no data
     * source for the type, the raw value is returned, so an unknown type "X" is shown as "X".
     */
    private String translateDateSourceType(String type) {
        var registry = SpringContext.getBean(WorkflowComponentRegistry.class);
        var dataSource = registry.getDataSource(type);
        return dataSource != null ? dataSource.getName() : type;
    }

    private String translateDataSourceOperation(String operation) {
        String translation;
        try {
            // valueOf is case-sensitive and throws for an unknown or null name; the catch then
            // keeps the raw value, so "read" is shown as "read".
            var dataSourceOperation = DataSourceOperation.valueOf(operation);

            // The switch expression has no default, so adding a constant to DataSourceOperation
            // requires a matching case here or this class stops compiling.
            translation = switch (dataSourceOperation) {
                case READ -> MessageHelper.getMessage("Odczyt");
                case UPDATE -> MessageHelper.getMessage("Aktualizacja");
                case INSERT -> MessageHelper.getMessage("Wstawienie");
                case DELETE -> MessageHelper.getMessage("Usuniecie");
                case FILE -> MessageHelper.getMessage("Pobranie_pliku");
            };
        } catch (Exception e) {
            translation = operation;
        }

        return translation;
    }
}

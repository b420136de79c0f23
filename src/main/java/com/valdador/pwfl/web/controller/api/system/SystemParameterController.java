/*
 * Serves /system/parameters for reading a category's parameters and for creating, updating and
 * deleting system parameters, reporting each outcome as a JsonMessage. Lookups and writes go
 * through SystemParameterService, and category listing goes through SystemParameterFinder. An
 * update changes the stored value only when a non-empty, different value is sent, and it replaces
 * combo values when any are given. The multiple-update endpoint applies updates in order and stops
 * at the first failure. Creation first validates the category, key and type, and deletion refuses
 * parameters that are missing or not removable.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.administration.system.ComboValueDto;
import com.valdador.pwfl.administration.system.SystemParameterDto;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.text.ParseException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/system/parameters")
public class SystemParameterController {

    private static Logger log = Logger.getLogger(SystemParameterController.class);

    @Autowired
    SystemParameterService paramService;

    @Autowired
    SystemParameterFinder paramFinder;

    @ResponseBody
    @RequestMapping(value = "category", method = RequestMethod.GET)
    public List<SystemParameter> getParameters(String category) {
        return paramFinder.findByCategory(category);
    }

    @ResponseBody
    @RequestMapping(value = "update/multiple", method = RequestMethod.POST)
    public JsonMessage updateParameters(@RequestBody List<SystemParameterDto> systemParameters) throws ParseException {
        // Updates run one at a time and the first failed JsonMessage is returned at once; with
        // keys A, B, C where B is unknown, A is updated, C is never attempted, and B's failure is
        // the response.
        for (SystemParameterDto parameter : systemParameters) {
            JsonMessage result = updateParameter(parameter);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return new JsonMessage();
    }

    @ResponseBody
    @RequestMapping(value = "update", method = RequestMethod.POST)
    public JsonMessage updateParameter(@RequestBody SystemParameterDto parameterDto) {
        // A key that names no existing parameter returns a failed JsonMessage.
        SystemParameter systemParameter = paramService.getParameter(parameterDto.getParameterKey());
        if (systemParameter == null) {
            return new JsonMessage(false, MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"));
        }
        // The value is written only when the sent value is non-empty and the stored one is null or
        // has a different string form. For example, stored 10 and sent "10" causes no write, and
        // sent "" keeps the stored value. isNull() is tested before getValue().toString() is
        // reached.
        if (StringUtils.isNotEmpty(parameterDto.getValue())
                && (systemParameter.isNull() || !parameterDto.getValue().equals(systemParameter.getValue().toString()))) {
            systemParameter.setValue(parameterDto.getValue());
            log.debug("Updating system parameter \"" + parameterDto.getParameterKey() + "\"");
            paramService.update(systemParameter);
        }
        // Combo values are handled apart from the value check, so a request may change only its
        // combos; a null or empty list leaves them untouched.
        List<ComboValueDto> comboValuesDto = parameterDto.getComboValues();
        if (CollectionUtils.isNotEmpty(comboValuesDto)) {
            List<ComboValue> comboValues = createComboList(comboValuesDto, systemParameter);
            paramService.updateComboValues(systemParameter, comboValues);
        }
        return new JsonMessage();
    }

    private List<ComboValue> createComboList(List<ComboValueDto> dtoList, SystemParameter parameter) {
        List<ComboValue> convertedList = Lists.newArrayList();
        for (ComboValueDto valueDto : dtoList) {
            // Each ComboValue takes the id as sent in the DTO, the owning parameter and the value,
            // keeping the list order.
            ComboValue value = new ComboValue(valueDto.getId(), parameter, valueDto.getValue());
            convertedList.add(value);
        }
        return convertedList;
    }

    @ResponseBody
    @RequestMapping(value = "create", method = RequestMethod.POST)
    public JsonMessage createParameter(@RequestBody SystemParameterDto parameterDto) throws SystemParameterAlreadyExists {

        // A validation error is logged and returned as a failed message whose text is the
        // localized message set in validate.
        try {
            validate(parameterDto);
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            return new JsonMessage(false, ex.getMessage());
        }

        try {
            // A duplicate key is caught here and becomes a failed message, so
            // SystemParameterAlreadyExists does not leave this method from create.
            paramService.create(parameterDto.convert());
        } catch (SystemParameterAlreadyExists ex) {
            return new JsonMessage(false, MessageHelper.getMessage("Parametr_juz_istnieje"));
        }

        return new JsonMessage();
    }

    public void validate(SystemParameterDto parameter) {
        // Checks run in order: category, key, type, then combo values. The first failed check
        // throws an IllegalArgumentException carrying a localized message.
        if (StringUtils.isEmpty(parameter.getCategoryName())) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Kategoria_nie_moze_byc_pusta"));
        } else if (StringUtils.isEmpty(parameter.getParameterKey())) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Klucz_parametru_nie_moze_byc_pusty"));
        }
        // A missing or unknown type name leaves parameterType null, so the localized message is
        // used.
        ParameterType parameterType = null;
        if (parameter.getParameterType() != null) {
            try {
                // valueOf needs the exact constant name, so a name in another case, such as a
                // lowercase one, throws and is treated as unknown.
                parameterType = ParameterType.valueOf(parameter.getParameterType());
            } catch (IllegalArgumentException ex) {
                parameterType = null;
            }
        }
        if (parameterType == null) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Nieznany_typ_parametru"));
        } else if (parameterType == ParameterType.COMBOBOX && parameter.getComboValues().isEmpty()) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Brak_dodanych_wartosci"));
        }
    }

    @ResponseBody
    @Transactional
    @RequestMapping(value = "delete", method = RequestMethod.POST)
    public JsonMessage deleteParameter(@RequestParam String parameterKey) throws SystemParameterNotExists {

        // @Transactional on this method puts the lookup, the removable check and the delete in one
        // transaction.
        SystemParameter param = paramService.getParameter(parameterKey);

        if (param == null) {
            return new JsonMessage(false, MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"));
        } else if (!param.isRemovable()) {
            return new JsonMessage(false, MessageHelper.getMessage("Nie_mozna_usunac_parametru"));
        }

        // Reached only for an existing parameter whose isRemovable() is true.
        paramService.delete(parameterKey);
        return new JsonMessage();
    }
}

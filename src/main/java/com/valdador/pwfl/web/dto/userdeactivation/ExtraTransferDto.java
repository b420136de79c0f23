package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.DeactivationParamDto;

import lombok.Getter;
import lombok.Setter;

/**
 * One extra transfer of the deactivation form: the id of what is handed over and the name of the
 * user who takes it over.
 */
@Getter
@Setter
public class ExtraTransferDto {

    private String id;
    private String value;

    public DeactivationParamDto.ExtraTransferParamDto toParamDto() {
        return new DeactivationParamDto.ExtraTransferParamDto(id, value);
    }
}

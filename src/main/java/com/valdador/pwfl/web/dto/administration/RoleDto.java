package com.valdador.pwfl.web.dto.administration;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.structure.Role;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A process role (a participant of a process package) as the role and position screens show it. Two
 * entries are the same role when package, process and role id agree, as for {@link Role}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = {"packageId", "processDefId", "roleId"})
public class RoleDto {

    private Long id;
    private String packageId;
    private String processDefId;
    private String roleId;
    private String roleName;

    /** The role with its name as stored. */
    public static RoleDto fromDomain(Role role) {
        return new RoleDto(role.getId(), role.getPackageId(), role.getProcessDefId(), role.getRoleId(), role.getRoleName());
    }

    /**
     * The role with its name in the user's language: the participant's text of the process package (process
     * level when the role belongs to a process, else package level), the stored name where the package has none.
     */
    public static RoleDto translatedFromDomain(Role role) {
        RoleDto dto = fromDomain(role);
        XpdlKey key = XpdlKey.forPackage(role.getPackageId());
        if (role.getProcessDefId() != null) {
            key = key.forProcess(role.getProcessDefId());
        }
        String keyText = key.forParticipant(role.getRoleId()).getKey();
        String translated = new I18Nxpdl(LocaleContextHolder.getLocale()).getStringSilent(keyText);
        if (translated != null && !translated.equals(keyText)) {
            dto.setRoleName(translated);
        }
        return dto;
    }
}

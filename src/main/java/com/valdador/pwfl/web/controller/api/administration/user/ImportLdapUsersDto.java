/*
 * Carries the JSON body of the LDAP import request; Lombok accessors let the controller read the
 * domain, search scope and group options.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class ImportLdapUsersDto {

  private Long domainId;
  private String dnPath;
  private String importFilter;
  private List<String> defaultGroupNames;
  private boolean addToDefaultGroup;
  private boolean addToLdapGroup;
  private boolean createNotExistingGroups;

}

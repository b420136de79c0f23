/*
 * Finds candidate substitutes for a user and returns them as a page of BasicUserInfoDto with a
 * total count. Sources are tried in order: a SubstitutionHook from HookRegistry, then the
 * delegation user list from ShowGetsUsersAction for the configured DELEGATION_USERLISTTYPE, and
 * only when both return null, a Hibernate criteria query. The first two sources are filtered,
 * sorted and paginated in memory. The query path either limits candidates to users sharing an
 * organizational unit with the substituted user, when the list type is ouUsers, or searches all
 * users matching the query. Every path drops anonymous users, and the substituted user is excluded
 * from each result.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.search.SortDirection.ASC;
import static com.valdador.pwfl.util.DtoComparator.of;
import static org.hibernate.criterion.Order.asc;
import static org.hibernate.criterion.Order.desc;

import com.talrarex.struts.action.ShowGetsUsersAction;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.user.BasicUserInfoDto;
import com.valdador.pwfl.web.support.UserCriteriaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SubstituteFinder {

  @Autowired
  private HookRegistry hookRegistry;
  @Autowired
  private UserFinder userFinder;
  @Autowired
  private UserCriteriaHelper userCriteriaHelper;
  @Autowired
  private OrganizationalUnitFinder organizationalUnitFinder;

  /**
   * start is an offset and limit a page size; sortBy names a BasicUserInfoDto property on the
   * in-memory paths and a User property on the query paths.
   */
  public CountedResult<BasicUserInfoDto> findSubstitutesForUser(
      UserQueryParameters userQueryParameters,
      String username,
      String substitutedUsername,
      int start,
      int limit,
      String sortBy,
      SortDirection sortDirection) {

    List<User> users = hookRegistry.invoke(SubstitutionHook.class)
        .getSubstitutes(username, substitutedUsername);
    // Only null falls through to the next source; an empty list from the hook yields an empty
    // page.
    if (users != null) {
      List<BasicUserInfoDto> userInfoDtos = users.stream()
          .map(BasicUserInfoDto::fromEntity)
          .filter(Predicate.not(BasicUserInfoDto::isAnonymous))
          .filter(user -> userMatchesQueryParameters(user, userQueryParameters)
              && !user.getUserName().equals(substitutedUsername))
          .sorted(of(BasicUserInfoDto.class, sortBy, sortDirection)
              .withIgnoreCase(true))
          .collect(Collectors.toList());
      return Paginator.forAll(userInfoDtos).viewPageByOffset(start, limit);
    }

    // The same list-type setting both selects the delegation list and, if that list is null,
    // chooses between the unit-restricted and the unrestricted query.
    String userListType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_USERLISTTYPE);
    List<UserInfo> userInfos = ShowGetsUsersAction.getDelegationUserList(null, username, substitutedUsername, null, userListType);
    if (userInfos != null) {
      List<BasicUserInfoDto> infoDtos = userInfos.stream()
          .map(userInfo -> BasicUserInfoDto.builder()
              .userName(userInfo.getM_sUserName())
              .firstName(userInfo.getM_sUserFirstName())
              .lastName(userInfo.getM_sUserLastName())
              .build())
          .filter(Predicate.not(BasicUserInfoDto::isAnonymous))
          .filter(user -> userMatchesQueryParameters(user, userQueryParameters)
              && !user.getUserName().equals(substitutedUsername))
          .sorted(of(BasicUserInfoDto.class, sortBy, sortDirection)
                  .withIgnoreCase(true))
          .collect(Collectors.toList());
      return Paginator.forAll(infoDtos).viewPageByOffset(start, limit);
    }

    // The comparison ignores case, so "OUUSERS" also selects the unit-restricted query.
    if (userListType.equalsIgnoreCase("ouUsers")) {
      return getSameOrganizationalUnitUsers(userQueryParameters, substitutedUsername, sortBy,
          sortDirection, start, limit);
    } else {
      return getFilteredUsers(userQueryParameters, substitutedUsername, start, limit, sortBy, sortDirection);
    }
  }

  /**
   * Terms that are blank after trimming are ignored, and when all three are blank every user
   * matches. Otherwise the terms are ORed as trimmed, lower-cased substring checks, so with query
   * "", first name "an" and last name "smith", a user named Anna Jones matches through the first
   * name alone.
   */
  private boolean userMatchesQueryParameters(BasicUserInfoDto user, UserQueryParameters userQueryParameters) {
    String query = userQueryParameters.getQuery().trim().toLowerCase();
    String firstNameQuery = userQueryParameters.getFirstNameQuery().trim().toLowerCase();
    String lastNameQuery = userQueryParameters.getLastNameQuery().trim().toLowerCase();

    if (query.isEmpty() && firstNameQuery.isEmpty() && lastNameQuery.isEmpty()) {
      return true;
    }
    return (!query.isEmpty() && user.getUserName().trim().toLowerCase().contains(query)) ||
        (!firstNameQuery.isEmpty() && user.getFirstName().trim().toLowerCase().contains(firstNameQuery)) ||
        (!lastNameQuery.isEmpty() && user.getLastName().trim().toLowerCase().contains(lastNameQuery));
  }

  private CountedResult<BasicUserInfoDto> getSameOrganizationalUnitUsers(
      UserQueryParameters userQueryParameters,
      String substitutedUsername,
      String sortBy,
      SortDirection sortDirection,
      int start,
      int limit) {

    // The units are those of the substituted user, so candidates are colleagues of the person
    // being replaced, not of the requester.
    List<Long> organizationalUnits = organizationalUnitFinder.findByUserName(substitutedUsername)
        .stream()
        .map(OrganizationalUnit::getId)
        .collect(Collectors.toList());

    // A user with no units gets an empty result with a zero total, which also keeps an empty list
    // out of the IN restriction below.
    if (organizationalUnits.isEmpty()) {
      return new CountedResult<>(0L, new ArrayList<>());
    }

    DetachedCriteria countCriteria = userCriteriaHelper
        .createQueryCriteria(userQueryParameters.getQuery(),
            userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());

    // neOrIsNotNull excludes the substituted user by name; a null substitutedUsername would
    // instead require a non-null userName.
    countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));

    // The subquery yields the distinct ids of users holding a position in any of the units, so the
    // outer criteria needs no join of its own for the unit filter.
    countCriteria.add(Subqueries.propertyIn("id", usersInOrganizationalUnits(organizationalUnits)));
    // DISTINCT_ROOT_ENTITY collapses repeated User rows in the result into one entity each.
    countCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    long total = userFinder.count(countCriteria);

    // A second criteria is built for the page query so the order added below never reaches the
    // count criteria.
    DetachedCriteria queryCriteria = userCriteriaHelper
        .createQueryCriteria(userQueryParameters.getQuery(),
            userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());

    queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));

    queryCriteria.add(Subqueries.propertyIn("id", usersInOrganizationalUnits(organizationalUnits)));
    queryCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    // Any direction other than ASC, null included, sorts descending.
    queryCriteria.addOrder(sortDirection == ASC ? asc(sortBy) : desc(sortBy));

    List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit)
        .stream()
        .map(BasicUserInfoDto::fromEntity)
        .filter(Predicate.not(BasicUserInfoDto::isAnonymous))
        .collect(Collectors.toList());

    return new CountedResult<>(total, foundUsers);
  }

  /**
   * The alias unitUser keeps this subquery's properties apart from those of the outer User
   * criteria.
   */
  private DetachedCriteria usersInOrganizationalUnits(List<Long> organizationalUnits) {
    return DetachedCriteria.forClass(User.class, "unitUser")
        .createAlias("unitUser.positions", "unitPositions")
        .add(Restrictions.in("unitPositions.organizationalUnit.id", organizationalUnits))
        .setProjection(Projections.distinct(Projections.id()));
  }

  /**
   * Follows the same count-then-page scheme as the unit-restricted query, without the unit
   * subquery or the distinct transformer.
   */
  private CountedResult<BasicUserInfoDto> getFilteredUsers(UserQueryParameters userQueryParameters,
      String substitutedUsername, int start, int limit, String sortBy, SortDirection sortDirection) {
    DetachedCriteria countCriteria = userCriteriaHelper
        .createQueryCriteria(userQueryParameters.getQuery(),
            userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());

    countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));

    long total = userFinder.count(countCriteria);

    DetachedCriteria queryCriteria = userCriteriaHelper
        .createQueryCriteria(userQueryParameters.getQuery(),
            userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());

    queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
    queryCriteria.addOrder(sortDirection == ASC ? asc(sortBy) : desc(sortBy));

    List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit)
        .stream()
        .map(BasicUserInfoDto::fromEntity)
        .filter(Predicate.not(BasicUserInfoDto::isAnonymous))
        .collect(Collectors.toList());

    return new CountedResult<>(total, foundUsers);
  }
}

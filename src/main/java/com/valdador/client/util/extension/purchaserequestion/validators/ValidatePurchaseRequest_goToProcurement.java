/*
 * Validator that lets a form action through only for requestors belonging to a permitted user
 * group. definition registers the validator's id, name, description and category, plus its single
 * requestor parameter, a workflow variable. validate takes that variable's value as a login and
 * loads the user with groups. It adds an error unless some group name contains the permission
 * text.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Iterator;

@Validator
public class ValidatePurchaseRequest_goToProcurement {

  @Define
  public void definition(ValidatorDefinitionBuilder builder) {
    builder.id("purchaserequest-gotoprocurement").name("purchaserequest.goToProcurement")
        .description("Weryfikacja czy requestor jest uprawniony do wywolania przycisku GoToProcurement")
        .category(Categories.PurchaseRequestTask).parameter().id("requestor").name("Requestor")
        .description("Login wnioskujacego").type(Types.VARIABLE).create();
  }

  public void validate(@Param("requestor") Variable requestor, ValidationErrors errors,
      Translator translator) {

    Translators.get("translator_server");

    // uzytkownik wraz z grupami
    UserService userService = ServiceFactory.getUserService();
    // Requests the "groups" field, which the loop below relies on; the variable's value must be a
    // String or the cast throws ClassCastException.
    User user = userService.getUser((String) requestor.getValue(), new String[] {"groups"});

    // szukamy czy ma dostep
    Iterator<UserGroup> userGroupIterator = user.getGroups().iterator();

    boolean hasPermission = false;
    while (userGroupIterator.hasNext()) {
      UserGroup group = userGroupIterator.next();

      // This is a substring match, so a group named, say, "EU PR Go to Procurement" grants access
      // too. The loop visits every group rather than stopping at the first match.
      if (group.getName().contains("PR Go to Procurement")) {
        hasPermission = true;
      }
    }
    
    if (!hasPermission) {
      errors.add("Nie posiadasz uprawnień do korzystania z tej opcji.");
    }
  }

  /**
   * Single-value category whose getName returns the same text as its constant name; definition
   * uses it to file this validator.
   */
  public enum Categories implements Category {
    PurchaseRequestTask("PurchaseRequestTask");

    private String name;

    Categories(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return this.name;
    }
  }
}

/*
 * Checks the procurement-routing validator's definition and its decision for two requestors. The
 * user service is replaced by a proxy that knows two logins. The requestor variable is also a
 * proxy, and it yields the login from getValue.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The "go to procurement" validator of the purchase request: only a requestor in a "PR Go to
 * Procurement" group passes.
 */
public class ValidatePurchaseRequest_goToProcurementTest {

    private TestBeans beans;

    @Before
    public void setUp() {
        User buyer = new User("buyer");
        // The group name carries a suffix after the phrase, so an exact comparison of names would
        // not let this user pass.
        buyer.setGroups(new HashSet<>(Collections.singleton(new UserGroup("PR Go to Procurement - Warsaw"))));
        User clerk = new User("clerk");
        clerk.setGroups(new HashSet<>(Collections.singleton(new UserGroup("Clerks"))));
        UserService users = (UserService) Proxy.newProxyInstance(UserService.class.getClassLoader(),
                new Class<?>[] { UserService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getUser")) {
                        // Any login other than buyer gets the clerk, whose only group lies outside
                        // procurement.
                        return "buyer".equals(args[0]) ? buyer : clerk;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        beans = TestBeans.install("userService", users);
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void definesTheRequestorParameter() {
        ValidatorDefinitionBuilder builder = new ValidatorDefinitionBuilder();
        new ValidatePurchaseRequest_goToProcurement().definition(builder);
        assertEquals("purchaserequest-gotoprocurement", builder.getId());
        assertEquals("PurchaseRequestTask", builder.getCategory().getName());
        // One parameter, the requestor, typed as a variable.
        assertEquals(1, builder.getParameters().size());
        assertEquals("requestor", builder.getParameters().get(0).getId());
        assertEquals(Types.VARIABLE, builder.getParameters().get(0).getType());
    }

    @Test
    public void onlyAMemberOfAGoToProcurementGroupPasses() {
        ValidationErrors errors = new ValidationErrors();
        new ValidatePurchaseRequest_goToProcurement().validate(requestor("buyer"), errors, null);
        assertFalse(errors.hasErrors());

        // The same errors object is reused, so the single error counted below comes from the
        // second requestor.
        new ValidatePurchaseRequest_goToProcurement().validate(requestor("clerk"), errors, null);
        assertTrue(errors.hasErrors());
        assertEquals(1, errors.getErrors().size());
    }

    private static Variable requestor(String login) {
        // Only getValue answers, with the login; every other Variable method returns null.
        return (Variable) Proxy.newProxyInstance(Variable.class.getClassLoader(), new Class<?>[] { Variable.class },
                (proxy, method, args) -> method.getName().equals("getValue") ? login : null);
    }
}

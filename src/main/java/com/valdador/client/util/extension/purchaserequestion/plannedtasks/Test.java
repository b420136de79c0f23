/*
 * Looks up one fixed user login through the platform user service, with no extra fields requested,
 * and prints that user's email address to standard output.
 */
package com.valdador.client.util.extension.purchaserequestion.plannedtasks;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

public class Test {

  public static void getEmailAdress() {
    
    UserService us = ServiceFactory.getUserService();
    User user = us.getUser("sample.user", new String[] {});
    String email = user.getEmail();

    System.out.println(email);
  }
}

package com.valdador.pwfl.administration.user;

/**
 * A hook that the program's extensions implement to take part in creating a user: called before the user is
 * stored and after it has been created.
 */
public interface UserCreationHook {

    void beforeUserCreation(User user);

    void userCreated(User user);
}

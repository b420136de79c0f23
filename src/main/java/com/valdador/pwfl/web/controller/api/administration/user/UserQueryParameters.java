package com.valdador.pwfl.web.controller.api.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The search texts of a user list: one matched against the login, one against the first name and one
 * against the last name. A text not given is empty, never null.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserQueryParameters {

    private String query = "";
    private String firstNameQuery = "";
    private String lastNameQuery = "";

    public void setQuery(String query) {
        this.query = query == null ? "" : query;
    }

    public void setFirstNameQuery(String firstNameQuery) {
        this.firstNameQuery = firstNameQuery == null ? "" : firstNameQuery;
    }

    public void setLastNameQuery(String lastNameQuery) {
        this.lastNameQuery = lastNameQuery == null ? "" : lastNameQuery;
    }
}

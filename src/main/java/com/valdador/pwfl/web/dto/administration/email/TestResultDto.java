/*
 * Holds the error message from a test run; the no-args constructor leaves it null.
 */
package com.valdador.pwfl.web.dto.administration.email;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class TestResultDto {
    private String errorMessage;

    public TestResultDto(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

package com.valdador.pwfl.i18n;

import org.springframework.stereotype.Component;

/**
 * {@link MessageHelper} as a bean, for controllers and services that inject it: texts in the current
 * request's language, a missing text reads as its key.
 */
@Component
public class MessageHelperBean {

    public String getMessage(String code, Object... args) {
        return MessageHelper.getMessage(code, args.length == 0 ? null : args);
    }
}

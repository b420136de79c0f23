/*
 * Exposes the system-wide default user settings over HTTP under user/settings/default. A GET
 * returns the service's settings map with one extra entry: the display name of the default view,
 * which UserSettingsHelper derives from the stored DEFAULT_VIEW value. A POST binds the JSON body
 * to the DefaultUserSettings record and turns its non-null fields into an EnumMap keyed by
 * UserSetting. It hands that map to DefaultUserSettingsService to save and reports success or the
 * exception message through RestResult.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.COMPACT_TEMPLATE;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.DEFAULT_VIEW;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.EMAILS;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.LANGUAGE;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.NOTIFICATIONS;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.PAGE_SIZE;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.TASK_AVATAR;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.TEMPLATE;
import static com.valdador.pwfl.administration.user.UserSettingsService.UserSetting.VIEW_AVATAR;
import static java.util.Objects.nonNull;

import com.valdador.pwfl.administration.user.DefaultUserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "user/settings/default")
@RequiredArgsConstructor
@Slf4j
@Api(hidden = true)
public class DefaultUserSettingsController {

  /**
   * Key under which the resolved view name is added to the GET response, next to the keys the
   * service returns.
   */
  private static final String DEFAULT_VIEW_NAME_PROP = "defaultViewName";

  private final DefaultUserSettingsService defaultUserSettingsService;
  private final UserSettingsHelper userSettingsHelper;

  @GetMapping
  public Map<String, String> getDefaultSettings() {
    Map<String, String> defaultSettings = defaultUserSettingsService.getDefaultSettings();
    // The name is put into the same map the service returned, so the response carries the raw
    // settings plus this derived entry.
    defaultSettings.put(DEFAULT_VIEW_NAME_PROP, getDefaultViewName(defaultSettings));
    return defaultSettings;
  }

  private String getDefaultViewName(Map<String, String> defaultSettings) {
    // A missing DEFAULT_VIEW entry becomes an empty string, so the helper always receives a
    // non-null value inside the AtomicReference.
    String defaultView = defaultSettings.getOrDefault(DEFAULT_VIEW.getName(), "");
    return userSettingsHelper.getDefaultViewName(new AtomicReference<>(defaultView));
  }

  /**
   * This POST overload saves the settings; any exception from conversion or saving is logged and
   * returned as a failed RestResult holding the exception message instead of propagating.
   */
  @PostMapping
  public RestResult getDefaultSettings(@RequestBody DefaultUserSettings defaultUserSettings) {
    try {
      defaultUserSettingsService.saveDefaultSettings(toSettingsMap(defaultUserSettings));
      return new RestResult(true);
    } catch (Exception e) {
      log.info("Failed to save global user settings", e);
      return new RestResult(false, e.getMessage());
    }
  }

  /**
   * Only fields present in the body are copied, so a body of {"language":"en","pageSize":"20"}
   * yields just {LANGUAGE=en, PAGE_SIZE=20} and the service never sees null values; the EnumMap
   * iterates in UserSetting declaration order.
   */
  private Map<UserSetting, String> toSettingsMap(DefaultUserSettings defaultSettings) {
    Map<UserSetting, String> settings = new EnumMap<>(UserSetting.class);
    if (nonNull(defaultSettings.language())) {
      settings.put(LANGUAGE, defaultSettings.language());
    }
    if (nonNull(defaultSettings.pageSize())) {
      settings.put(PAGE_SIZE, defaultSettings.pageSize());
    }
    if (nonNull(defaultSettings.template())) {
      settings.put(TEMPLATE, defaultSettings.template());
    }
    if (nonNull(defaultSettings.compactTemplate())) {
      settings.put(COMPACT_TEMPLATE, defaultSettings.compactTemplate());
    }
    if (nonNull(defaultSettings.defaultView())) {
      settings.put(DEFAULT_VIEW, defaultSettings.defaultView());
    }
    // The JSON property is notifs, which is stored under the NOTIFICATIONS setting.
    if (nonNull(defaultSettings.notifs())) {
      settings.put(NOTIFICATIONS, defaultSettings.notifs());
    }
    if (nonNull(defaultSettings.emails())) {
      settings.put(EMAILS, defaultSettings.emails());
    }
    if (nonNull(defaultSettings.taskAvatar())) {
      settings.put(TASK_AVATAR, defaultSettings.taskAvatar());
    }
    if (nonNull(defaultSettings.viewAvatar())) {
      settings.put(VIEW_AVATAR, defaultSettings.viewAvatar());
    }
    return settings;
  }

  /**
   * Component names are the JSON property names of the POST body, and every value is a string, the
   * page size included.
   */
  private record DefaultUserSettings(String language, String pageSize,
      String template, String compactTemplate, String defaultView, String notifs, String emails,
      String taskAvatar, String viewAvatar) {

  }
}

/*
 * Serves avatar images and avatar settings over HTTP. Reads take a username parameter, but
 * uploads, deletion and colour changes always act on the user taken from the current UserContext.
 * Each request delegates to UserAvatarService for storage. Display names come from UserInfoCache,
 * and error text comes from localized message keys.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.administration.user.UserAvatarInfoDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Controller
@RequestMapping("users/avatar")
public class UserAvatarController {

	@Autowired
	private UserAvatarService userAvatarService;
	@Autowired
	private UserInfoCache userInfoCache;
	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Returns raw image bytes. When the service has no stored image, it falls back to the shared
	 * default avatar, so the response is never empty. A Cache-Control header is added only when
	 * maxAge is given; for example, maxAge=3600 gives "max-age=3600".
	 */
	@RequestMapping
	@ResponseBody
	public byte[] getAvatar(
			@RequestParam("userName") String userName, 
			@RequestParam("miniAvatar") boolean miniAvatar,
			@RequestParam(required = false) Integer maxAge, 
			HttpServletResponse response) {
		if (maxAge != null) {
			response.setHeader("Cache-Control", "max-age=" + maxAge);
		}
		Optional<byte[]> avatar = userAvatarService.getUserAvatarImage(userName, miniAvatar);
		return avatar.orElseGet(() -> UserAvatarProperties.DEFAULT_AVATAR);
	}

	/**
	 * Validates in a fixed order: size first, then type judged from the file name, then emptiness.
	 * On success the body is the saved image bytes with 200. If the service returns no image, the
	 * reply is the same 400 "no file" message used for an empty upload.
	 */
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<?> handleAvatarUpload(
			@RequestParam("file") MultipartFile file, 
			@RequestParam("x") Integer x,
			@RequestParam("y") Integer y, 
			@RequestParam("w") Integer width, 
			@RequestParam("h") Integer height) {
		// uploads are limited to 5 MB
		if (file.getSize() > 5L * 1024 * 1024) {
			return new ResponseEntity<>(
					this.messageHelper.getMessage("Maksymalny_rozmiar_pliku_MB") + ": 5",
					HttpStatus.BAD_REQUEST);
		}
		// The type is derived from the original file name's extension, not from the uploaded
		// bytes.
		String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file.getOriginalFilename());
		if (!mimeType.startsWith("image/")) {
			return new ResponseEntity<>(this.messageHelper.getMessage("Nieoprawny_typ_pliku"),
					HttpStatus.BAD_REQUEST);
		}
		if (!file.isEmpty()) {
			// The region starts at (x, y) with the given width and height. For example, x=10,
			// y=20, w=100, h=80 covers x 10–110 and y 20–100. It is passed unchanged to the
			// service.
			Rectangle rect = new Rectangle(new Point(x, y));
			rect.width = width;
			rect.height = height;
			try {
				Optional<byte[]> avatar = userAvatarService.saveUserAvatar(
						UserContext.current().getUser().getUserName(), file.getBytes(),
						rect);
				if (avatar.isPresent()) {
					return new ResponseEntity<>(avatar.get(), HttpStatus.OK);
				}
			} catch (ContextNotActiveException | IOException e) {
				log.error("Cannot save avatar: " + e.getMessage());
				return new ResponseEntity<>(this.messageHelper.getMessage("Blad_zapisu_awatara"),
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}
		return new ResponseEntity<>(this.messageHelper.getMessage("Nie_wybrano_pliku"), HttpStatus.BAD_REQUEST);
	}

	/**
	 * Removes the stored avatar of the logged-in user only, and always reports success.
	 */
	@RequestMapping(method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteAvatar() {
		String userName = UserContext.current().getUser().getUserName();
		this.userAvatarService.resetAvatar(userName);
		return new RestResult(true);
	}

	@RequestMapping(method = RequestMethod.POST, value = "backgroundColor")
	@ResponseBody
	public RestResult changeBackgroundColor(@RequestParam String backgroundColor) {
		String userName = UserContext.current().getUser().getUserName();
		// The colour code string is turned into a DivanteColor before the service call.
		this.userAvatarService.changeBackgroundColor(userName, DivanteColor.fromCode(backgroundColor));
		return new RestResult(true);
	}

	@RequestMapping(method = RequestMethod.GET, value = "backgroundColor")
	@ResponseBody
	public DivanteColor getCurrentUserBackgroundColor() {
		return this.userAvatarService.getUserBackgroundColor(UserContext.current().getUser().getUserName());
	}

	/**
	 * Combines the cached full name, whether an avatar is stored, and the colour code for any
	 * named user. It assumes the cache returns an entry for that name.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "info")
	@ResponseBody
	public UserAvatarInfoDto getUserAvatarInfo(@RequestParam String userName) {
		UserInfo userInfo = this.userInfoCache.get(userName);
		return UserAvatarInfoDto.builder()
				.userName(userName)
				.fullName(userInfo.getFullName())
				.hasAvatar(this.userAvatarService.hasAvatar(userName))
				.backgroundColor(this.userAvatarService.getUserBackgroundColor(userName).getCode())
				.build();
	}

}

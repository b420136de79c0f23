package com.valdador.pwfl.administration.user;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.web.ui.DivanteColor;

/** The users' avatars: the uploaded image cut to the chosen square, and the background colour. */
@Service
@Transactional
public class UserAvatarService {

	/** The default colour of a user who has chosen none. */
	public static final DivanteColor DEFAULT_BACKGROUND_COLOR = DivanteColor.BLUE;

	private UserAvatar find(String userName) {
		return (UserAvatar) HibernateUtil.getSession().get(UserAvatar.class, userName);
	}

	private UserAvatar findOrCreate(String userName) {
		UserAvatar avatar = find(userName);
		if (avatar == null) {
			avatar = new UserAvatar(userName);
			HibernateUtil.getSession().save(avatar);
		}
		return avatar;
	}

	/** The user's image (or its small version); empty while the user has uploaded none. */
	@Transactional(readOnly = true)
	public Optional<byte[]> getUserAvatarImage(String userName, boolean miniAvatar) {
		UserAvatar avatar = find(userName);
		if (avatar == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(miniAvatar ? avatar.getMiniImage() : avatar.getImage());
	}

	@Transactional(readOnly = true)
	public boolean hasAvatar(String userName) {
		UserAvatar avatar = find(userName);
		return avatar != null && avatar.getImage() != null;
	}

	/**
	 * Cuts the rectangle (within the image) out of the uploaded image, scales it to the avatar sizes and
	 * stores both; the stored image. Empty when the bytes are no image that Java can read.
	 */
	public Optional<byte[]> saveUserAvatar(String userName, byte[] imageBytes, Rectangle crop) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageBytes));
		if (source == null) {
			return Optional.empty();
		}
		Rectangle area = crop.intersection(new Rectangle(0, 0, source.getWidth(), source.getHeight()));
		if (area.isEmpty()) {
			area = new Rectangle(0, 0, source.getWidth(), source.getHeight());
		}
		BufferedImage cut = source.getSubimage(area.x, area.y, area.width, area.height);
		UserAvatar avatar = findOrCreate(userName);
		avatar.setImage(png(cut, UserAvatarProperties.AVATAR_SIZE));
		avatar.setMiniImage(png(cut, UserAvatarProperties.MINI_AVATAR_SIZE));
		return Optional.of(avatar.getImage());
	}

	/** Removes the uploaded image; the colour stays. */
	public void resetAvatar(String userName) {
		UserAvatar avatar = find(userName);
		if (avatar != null) {
			avatar.setImage(null);
			avatar.setMiniImage(null);
		}
	}

	/** An unknown colour code (null) is refused. */
	public void changeBackgroundColor(String userName, DivanteColor color) {
		if (color == null) {
			throw new IllegalArgumentException("Unknown background colour");
		}
		findOrCreate(userName).setBackgroundColor(color);
	}

	@Transactional(readOnly = true)
	public DivanteColor getUserBackgroundColor(String userName) {
		UserAvatar avatar = find(userName);
		return avatar != null && avatar.getBackgroundColor() != null ? avatar.getBackgroundColor() : DEFAULT_BACKGROUND_COLOR;
	}

	private static byte[] png(BufferedImage image, int size) throws IOException {
		BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}
}

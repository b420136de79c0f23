package com.valdador.pwfl.administration.user;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Sizes of the avatar images and the image shown for a user who has uploaded none. */
public final class UserAvatarProperties {

	/** Edge of the stored avatar and of the small avatar (lists, task rows), in pixels. */
	public static final int AVATAR_SIZE = 128;
	public static final int MINI_AVATAR_SIZE = 32;

	/** A grey silhouette (PNG) of {@link #AVATAR_SIZE} pixels. */
	public static final byte[] DEFAULT_AVATAR = drawDefaultAvatar();

	private UserAvatarProperties() {
	}

	private static byte[] drawDefaultAvatar() {
		BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xB0, 0xB0, 0xB0));
		g.fillOval(AVATAR_SIZE * 5 / 16, AVATAR_SIZE / 8, AVATAR_SIZE * 3 / 8, AVATAR_SIZE * 3 / 8);
		g.fillOval(AVATAR_SIZE / 8, AVATAR_SIZE * 9 / 16, AVATAR_SIZE * 3 / 4, AVATAR_SIZE * 3 / 4);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients of a mail: direct, copy and hidden-copy addresses. With sendAsOne one message goes to
 * all direct addresses together; otherwise each direct address gets its own message.
 */
public class Addresses {

	private final List<String> directAddresses;

	private final List<String> copyAddresses;

	private final List<String> hiddenCopyAddresses;

	private final boolean sendAsOne;

	/** Only direct addresses, each sent its own message. */
	public Addresses(List<String> directAddresses) {
		this(directAddresses, null, null, false);
	}

	public Addresses(List<String> directAddresses, List<String> copyAddresses, List<String> hiddenCopyAddresses,
			boolean sendAsOne) {
		this.directAddresses = copy(directAddresses);
		this.copyAddresses = copy(copyAddresses);
		this.hiddenCopyAddresses = copy(hiddenCopyAddresses);
		this.sendAsOne = sendAsOne;
	}

	/** The addresses without null or blank entries, trimmed. */
	private static List<String> copy(List<String> addresses) {
		List<String> result = new ArrayList<String>();
		if (addresses != null) {
			for (String address : addresses) {
				if (address != null && !address.trim().isEmpty()) {
					result.add(address.trim());
				}
			}
		}
		return result;
	}

	public List<String> getDirectAddresses() {
		return directAddresses;
	}

	public List<String> getCopyAddresses() {
		return copyAddresses;
	}

	public List<String> getHiddenCopyAddresses() {
		return hiddenCopyAddresses;
	}

	public boolean isSendAsOne() {
		return sendAsOne;
	}
}

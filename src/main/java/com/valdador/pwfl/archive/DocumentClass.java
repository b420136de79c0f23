package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;


/**
 * A document class of the archive. Its documents are files (pm_files) whose index values live in
 * the class's own table pm_idx000&lt;id&gt;, one column idx000&lt;indexId&gt; per index.
 */
@Entity
@Table(name = "pm_docclasses")
public class DocumentClass {

	/** How index filters of a class are joined when nothing else is chosen. */
	public static final String DEFAULT_LOGICAL_CONNECTION = "AND";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", unique = true)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@ManyToOne
	@JoinColumn(name = "directoryid")
	private Directory directory;

	/** Folder of the class's full-text index. */
	@Column(name = "index_path", length = 1000)
	private String indexPath;

	/** Largest file accepted, in kilobytes; null for no limit. */
	@Column(name = "max_file_size")
	private Long maxFileSize;

	/**
	 * How expiration is read: "on" gives a fixed date (expiration as yyyy-MM-dd), "days", "months"
	 * or "years" give a time after the upload (expiration as a number).
	 */
	@Column(name = "expiration_type")
	private String expirationType;

	@Column(name = "expiration")
	private String expiration;

	@Column(name = "indexing")
	private boolean indexing;

	@Column(name = "encoding")
	private boolean encoding;

	@Column(name = "compressing")
	private boolean compressing;

	@Column(name = "show_by_link")
	private boolean showByLink;

	@Column(name = "cipher_algorithm")
	private String cipherAlgorithm;

	@Column(name = "key_length")
	private Long keyLength;

	@Enumerated(EnumType.STRING)
	@Column(name = "cipher_mode")
	private CipherMode cipherMode;

	@Column(name = "logical_connection")
	private String logicalConnection = DEFAULT_LOGICAL_CONNECTION;

	@Enumerated(EnumType.STRING)
	@Column(name = "icon_name")
	private DivanteIcon iconName;

	@Enumerated(EnumType.STRING)
	@Column(name = "icon_color")
	private DivanteColor iconColor;

	/** Position of the class in lists of classes. */
	@Column(name = "orderid")
	private Long orderId;

	@Column(name = "allowed_extensions", length = 1000)
	private String allowedExtensions;

	@Column(name = "blocked_extensions", length = 1000)
	private String blockedExtensions;

	@OneToMany(mappedBy = "documentClass")
	@OrderBy("orderId")
	private Set<DocumentClassIndex> indexes = new HashSet<DocumentClassIndex>();

	@OneToMany(mappedBy = "documentClass")
	private Set<DocumentClassAction> actions = new HashSet<DocumentClassAction>();

	@OneToMany(mappedBy = "documentClass")
	private Set<WfFile> files = new HashSet<WfFile>();

	/** Name in the user's language, filled by the services that translate; not stored. */
	@Transient
	private String translatedName;

	@Transient
	private String translatedDescription;

	public DocumentClass() {
	}

	public DocumentClass(Long id) {
		this.id = id;
	}

	/**
	 * The expiration date of a document stored now, or null when the class sets none (blank
	 * expiration). The type (ExpirationType's values) is "endDay" or "on" for a date yyyy-MM-dd,
	 * "period" for an ISO-8601 period (P6M) after the upload, or day*, month*, year* for a number of
	 * them. Throws IllegalArgumentException for an unknown type or an unreadable value. Not written to
	 * JSON: a class's JSON shows its type and value, and one unreadable value would fail a whole list.
	 */
	@JsonIgnore
	public Date getExpirationDate() {
		return getExpirationDate(new Date());
	}

	public Date getExpirationDate(Date from) {
		if (StringUtils.isBlank(expiration)) {
			return null;
		}
		String type = StringUtils.defaultIfBlank(expirationType, "on").trim().toLowerCase();
		if ("on".equals(type) || "endday".equals(type)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setLenient(false);
				return sdf.parse(expiration.trim());
			} catch (ParseException e) {
				throw new IllegalArgumentException("Niepoprawna data wygaśnięcia: " + expiration, e);
			}
		}
		if ("period".equals(type)) {
			try {
				return Date.from(from.toInstant().atZone(ZoneId.systemDefault()).plus(Period.parse(expiration.trim())).toInstant());
			} catch (DateTimeParseException e) {
				throw new IllegalArgumentException("Niepoprawny okres wygaśnięcia: " + expiration, e);
			}
		}
		int amount;
		try {
			amount = Integer.parseInt(expiration.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Niepoprawny okres wygaśnięcia: " + expiration, e);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(from);
		if (type.startsWith("day")) {
			c.add(Calendar.DAY_OF_MONTH, amount);
		} else if (type.startsWith("month")) {
			c.add(Calendar.MONTH, amount);
		} else if (type.startsWith("year")) {
			c.add(Calendar.YEAR, amount);
		} else {
			throw new IllegalArgumentException("Nieznany typ wygaśnięcia: " + expirationType);
		}
		return c.getTime();
	}

	@Override
	public String toString() {
		return "DocumentClass[" + id + ", " + name + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public Long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(Long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public String getExpirationType() {
		return expirationType;
	}

	public void setExpirationType(String expirationType) {
		this.expirationType = expirationType;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public boolean isIndexing() {
		return indexing;
	}

	public void setIndexing(boolean indexing) {
		this.indexing = indexing;
	}

	public boolean isEncoding() {
		return encoding;
	}

	public void setEncoding(boolean encoding) {
		this.encoding = encoding;
	}

	public boolean isCompressing() {
		return compressing;
	}

	public void setCompressing(boolean compressing) {
		this.compressing = compressing;
	}

	public boolean isShowByLink() {
		return showByLink;
	}

	public void setShowByLink(boolean showByLink) {
		this.showByLink = showByLink;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public Long getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(Long keyLength) {
		this.keyLength = keyLength;
	}

	public CipherMode getCipherMode() {
		return cipherMode;
	}

	public void setCipherMode(CipherMode cipherMode) {
		this.cipherMode = cipherMode;
	}

	public String getLogicalConnection() {
		return logicalConnection;
	}

	public void setLogicalConnection(String logicalConnection) {
		this.logicalConnection = logicalConnection;
	}

	public DivanteIcon getIconName() {
		return iconName;
	}

	public void setIconName(DivanteIcon iconName) {
		this.iconName = iconName;
	}

	public DivanteColor getIconColor() {
		return iconColor;
	}

	public void setIconColor(DivanteColor iconColor) {
		this.iconColor = iconColor;
	}

	public String getAllowedExtensions() {
		return allowedExtensions;
	}

	public void setAllowedExtensions(String allowedExtensions) {
		this.allowedExtensions = allowedExtensions;
	}

	public String getBlockedExtensions() {
		return blockedExtensions;
	}

	public void setBlockedExtensions(String blockedExtensions) {
		this.blockedExtensions = blockedExtensions;
	}

	public Set<DocumentClassIndex> getIndexes() {
		return indexes;
	}

	public void setIndexes(Set<DocumentClassIndex> indexes) {
		this.indexes = indexes;
	}

	public Set<DocumentClassAction> getActions() {
		return actions;
	}

	public void setActions(Set<DocumentClassAction> actions) {
		this.actions = actions;
	}

	public Set<WfFile> getFiles() {
		return files;
	}

	public void setFiles(Set<WfFile> files) {
		this.files = files;
	}

	public String getTranslatedName() {
		return translatedName;
	}

	public void setTranslatedName(String translatedName) {
		this.translatedName = translatedName;
	}

	public String getTranslatedDescription() {
		return translatedDescription;
	}

	public void setTranslatedDescription(String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}
}

package com.talrarex.CUF.database.formTemplate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.engine.jdbc.BlobProxy;

/**
 * A saved form template of a user for an activity of a process: the filled-in form as JSON. The
 * JSON is stored as UTF-8 bytes in blobData; older rows kept it as text (data) or bytes (binData),
 * which the DAO migrates. The category is stored in its own column and also as the prefix of the
 * stored template name ("category::name"), which the DAO reads. {@link #convertFromJson()} moves the
 * JSON text into the blob before saving, {@link #convertToJson()} back after reading.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "pm_cuf_formtemplates")
public class FormTemplate {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "templatename", length = 1000)
	private String templateName;
	@Column(name = "activitydefid")
	private String activityDefId;
	@Column(name = "processdefid")
	private String processDefId;
	@Column(name = "userid")
	private String userId;
	@Transient
	private Boolean defaultTemplate = Boolean.FALSE;
	@Column(name = "version")
	private int version;
	@Lob
	@Column(name = "data")
	private String data;
	@Column(name = "bindata")
	private byte[] binData;
	@Lob
	@Column(name = "blobdata")
	private Blob blobData;
	@Column(name = "category")
	private String category;

	public FormTemplate() {
	}

	/** Puts the JSON text (data) into blobData as UTF-8 bytes; no-op when there is no text. */
	public void convertFromJson() {
		if (data != null) {
			blobData = BlobProxy.generateProxy(data.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Reads blobData back into the JSON text (data); no-op when there is no blob. */
	public void convertToJson() {
		if (blobData == null) {
			return;
		}
		try (InputStream in = blobData.getBinaryStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			data = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read form template " + id, e);
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Whether this is the user's default template (for its process and category). Mapped through
	 * the accessor, as queries name the property "default".
	 */
	@Access(AccessType.PROPERTY)
	@Column(name = "is_default")
	public Boolean getDefault() {
		return defaultTemplate;
	}

	/** A null counts as false. */
	public void setDefault(Boolean defaultTemplate) {
		this.defaultTemplate = Boolean.TRUE.equals(defaultTemplate);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public byte[] getBinData() {
		return binData;
	}

	public void setBinData(byte[] binData) {
		this.binData = binData;
	}

	public Blob getBlobData() {
		return blobData;
	}

	public void setBlobData(Blob blobData) {
		this.blobData = blobData;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}

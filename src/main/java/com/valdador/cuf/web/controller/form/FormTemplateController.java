/*
 * Exposes JSON REST endpoints under cuf/form for saving, reading, listing, deleting and setting
 * default form templates of the logged-in user. Each handler creates a new FromTemplateService and
 * passes it entity objects. The two convert methods map between the request DTO and the stored
 * entity: the whole DTO is kept as JSON in the entity's data field, and key fields are copied into
 * separate columns. User names in URLs arrive with '/' written as '+', and unescapeUser restores
 * them before lookups. The two exception handlers turn failures into RestResult bodies with status
 * 400 or 500.
 */
package com.valdador.cuf.web.controller.form;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FormTemplateException;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.valdador.cuf.web.dto.form.FormTemplateDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "cuf/form", produces = MediaType.APPLICATION_JSON_VALUE)
public class FormTemplateController {

	/**
	 * A template name may not contain this sequence; saveTemplate asserts its absence, so a name
	 * like "a::b" is rejected before anything is stored.
	 */
	private static final String CATEGORY_CONST = "::";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.POST)
	public ResponseEntity<RestResult> saveTemplate(@RequestBody FormTemplateDto template) throws Exception {
		// Spring's Assert throws IllegalArgumentException, which is not a FormTemplateException,
		// so a rejected name reaches handleError and yields 500, not 400.
		Assert.isTrue(!template.getName().contains(CATEGORY_CONST));
		FromTemplateService service = new FromTemplateService();
		// Owner and version are set on the DTO before convert, so they are also written into the
		// serialized JSON data; any owner sent in the request body is replaced.
		template.setOwner(SessionUtils.getLoggedUserName());
		template.setVersion(2);
		FormTemplate templateEntity = convert(template);
		templateEntity.setVersion(2);
		service.save(templateEntity);
		
		return new ResponseEntity<RestResult>(HttpStatus.CREATED);
	}
	
	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.PUT)
	public ResponseEntity<Void> updateTemplate(@RequestBody FormTemplateDto template) throws Exception {

		// Compares the session user with the owner sent in the body; a mismatch throws
		// SecurityException, which handleError maps to 500.
		if (!SessionUtils.getLoggedUserName().equals(template.getOwner())) {
			throw new SecurityException("User [" + SessionUtils.getLoggedUserName() + "] is not template owner");
		}
		FromTemplateService service = new FromTemplateService();

		// Only the default flag is acted on: when it is false, the request passes the owner check
		// and returns 204 without calling the service.
		if (template.isDefaultTemplate()) {
			logger.debug("Setting user [{}] default template {}", template.getOwner(), template.getName());
			service.setDefault(template.getActivityType(), template.getProcessType(), template.getOwner(), template.getCategory(), template.getName());
		}

		return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateName) throws Exception {
		// Delegates with a null category, so this shorter URL serves templates looked up without a
		// category.
		return getTemplate(user, processType, activityType, templateName, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType,
			@PathVariable String templateName, @PathVariable String category) throws Exception {
		// Restores '/' in the user path segment before lookup, e.g. "team+ann" becomes "team/ann".
		user = unescapeUser(user);
		FromTemplateService service = new FromTemplateService();
		FormTemplate template = service.get(activityType, processType, user, category, templateName);
		
		if (template == null) {
			return new ResponseEntity<FormTemplateDto>(HttpStatus.NOT_FOUND);
		}
		
		return new ResponseEntity<FormTemplateDto>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{activityType}/{user}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType) throws Exception {
		return getDefaultTemplate(user, processType, activityType, null);
	}

	
	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{activityType}/{user}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String category)
			throws Exception {
		user = unescapeUser(user);
		FromTemplateService service = new FromTemplateService();
		FormTemplate template = service.getDefault(activityType, processType, user, category);

		if (template == null) {
			return new ResponseEntity<FormTemplateDto>(HttpStatus.NOT_FOUND);
		}

		return new ResponseEntity<FormTemplateDto>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateName)
			throws Exception {
		// Delegates with a null category. The longer DELETE URL puts category before templateName,
		// unlike the GET URL; Spring binds path variables by name, not position.
		return deleteTemplate(user,  processType,  activityType,  templateName, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{category}/{templateName}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateName,
			@PathVariable String category) throws Exception {
		user = unescapeUser(user);
		// Ownership is checked against the unescaped user from the path, so only the logged-in
		// user's own templates can be deleted.
		if (!SessionUtils.getLoggedUserName().equals(user)) {
			throw new SecurityException("User [" + user + "] is not template owner");
		}
		// Only the key fields are filled; the entity passed to delete carries no data or version.
		FormTemplate template = new FormTemplate();
		template.setTemplateName(templateName);
		template.setCategory(category);
		template.setUserId(user);
		template.setProcessDefId(processType);
		template.setActivityDefId(activityType);

		FromTemplateService service = new FromTemplateService();
		service.delete(template);

		return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/query", method = RequestMethod.GET)
	public List<FormTemplateDto> queryTemplate(@RequestParam(required = false) String user, @RequestParam(required = false) String process,
			@RequestParam(required = false) String activity, @RequestParam(required = false) String category) throws Exception {
		FromTemplateService service = new FromTemplateService();
		// Absent request parameters arrive as null and are passed through unchanged.
		List<FormTemplate> templates = service.findByAny(process, activity, user, category);
		List<FormTemplateDto> dtoList = new ArrayList<>();
		
		for (FormTemplate template : templates) {
			// A template whose stored JSON cannot be converted is logged and skipped. One bad
			// record therefore does not fail the whole query, and the returned list can be shorter
			// than the service result.
			try {
				dtoList.add(convert(template));
			} catch (Exception e) {
				// SLF4J fills the five placeholders and treats the trailing exception as the
				// throwable to log.
				logger.warn("Form template ({}:{}:{}:{}:{}) could not be converted to DTO", template.getUserId(), template.getProcessDefId(), template.getActivityDefId(), template.getTemplateName(), template.getCategory(), e);
			}
		}
		
		return dtoList;
	}

	/**
	 * Spring chooses this more specific handler over handleError for FormTemplateException and
	 * returns 400 with the exception message.
	 */
	@ExceptionHandler(FormTemplateException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleFormTemplateException(FormTemplateException exc) {
		logger.error("Form template exception occured:", exc);
		return new RestResult(false, exc.getMessage());
	}

	/**
	 * Catches every other exception, including SecurityException and assertion failures, and
	 * returns 500 with no message.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public RestResult handleError(Exception exc) {
		logger.error("Unexpected error occured:", exc);
		return new RestResult(false);
	}

	/**
	 * Odkodowuje pary <ins>/</ins> zastępowane przez <ins>+</ins>. W razie braku
	 * zastępnika zwraca <ins>user</ins> bez zmian.
	 */
	private String unescapeUser(String user) {
		// Replaces every '+', e.g. "a+b+c" becomes "a/b/c".
		return user.replace("+", "/");
	}

	private FormTemplate convert(FormTemplateDto template) throws JsonProcessingException {
		if (template == null) {
			return null;
		}
		FormTemplate result = new FormTemplate();
		result.setTemplateName(template.getName());
		result.setCategory(template.getCategory());
		result.setProcessDefId(template.getProcessType());
		result.setActivityDefId(template.getActivityType());
		result.setDefault(template.isDefaultTemplate());
		// The user id comes from the session, not from the DTO owner.
		result.setUserId(SessionUtils.getLoggedUserName());

		ObjectMapper mapper = new ObjectMapper();
		// The whole DTO, including name, category and version, is stored as JSON in the data field
		// alongside the separate columns.
		result.setData(mapper.writeValueAsString(template));
		logger.debug("Serialized template JSON: {}", result.getData());
		result.setVersion(template.getVersion());
		return result;
	}

	private FormTemplateDto convert(FormTemplate template) throws Exception {
		if (template == null) {
			return null;
		}
		logger.debug("Deserializing template JSON: {}", template.getData());
		
		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties are ignored, so JSON holding properties the DTO lacks still loads
		// instead of throwing.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		FormTemplateDto dto = mapper.readValue(template.getData(), FormTemplateDto.class);
		// Column values overwrite the copies read from JSON, so the entity columns win: if data
		// says name "A" and the column says "B", the DTO gets "B".
		dto.setName(template.getTemplateName());
		dto.setCategory(template.getCategory());
		dto.setProcessType(template.getProcessDefId());
		dto.setActivityType(template.getActivityDefId());
		dto.setOwner(template.getUserId());
		dto.setVersion(template.getVersion());
		dto.setDefaultTemplate(template.getDefault());
		return dto;
	}
}

/*
 * REST endpoints under cuf/form for saving, reading, listing and deleting form templates, and for
 * changing a user's default template. Templates travel as FormTemplateDto and are stored through a
 * new FromTemplateService on each call as FormTemplate entities, whose data column holds the whole
 * DTO as JSON. The two convert methods map between these forms, and on read the entity's header
 * columns override the JSON copy. User path segments use ':' where the stored user id has '/'. The
 * /templates/one lookup can also run data-chooser auto-mappings over the template's grids, using a
 * context built from its fields and grid rows.
 */
package com.valdador.cuf.web.controller.form;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FormTemplateException;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.valdador.cuf.web.dto.RestResult;
import com.valdador.cuf.web.dto.form.FormTemplateDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutor;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutorConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
	 * Separator that saveTemplate forbids inside template names.
	 */
	private final static String CATEGORY_CONST = "::";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private AutoMappingExecutor autoMappingExecutor;
	
	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.POST)
	public ResponseEntity<RestResult> saveTemplate(@RequestBody FormTemplateDto templateDto) throws Exception {
		// A name containing '::' makes Assert throw IllegalArgumentException, which handleError
		// turns into a 500 response.
		Assert.isTrue(!templateDto.getName().contains(CATEGORY_CONST), "[Assertion failed] - this expression must be true");
		FromTemplateService templateService = new FromTemplateService();
		// Owner and version are set on the DTO before convert, so the serialized JSON stored in
		// data also carries the session user and version 2.
		templateDto.setOwner(SessionUtils.getLoggedUserName());
		templateDto.setVersion(2);
		FormTemplate template = convert(templateDto);
		template.setVersion(2);
		templateService.save(template);
		// Answers 201 Created with no body.
		return new ResponseEntity<RestResult>(HttpStatus.CREATED);
	}
	
	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.PUT)
	public ResponseEntity<Void> updateTemplate(@RequestBody FormTemplateDto template) throws Exception {
		// Ownership is checked against the owner named in the request body. A mismatch throws
		// SecurityException, which handleError answers with 500.
		if (!SessionUtils.getLoggedUserName().equals(template.getOwner())) {
			throw new SecurityException("User [" + SessionUtils.getLoggedUserName() + "] is not template owner");
		}

		FromTemplateService templateService = new FromTemplateService();
		// Only the default flag is acted on. When defaultTemplate is false nothing is stored, yet
		// the reply is still 204.
		if (template.isDefaultTemplate()) {
			logger.info("Setting user [{}] default template {}", template.getOwner(), template.getName());
			templateService.setDefault(template.getActivityType(), template.getProcessType(), template.getOwner(), template.getCategory(), template.getName());
		}
		return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateName)
			throws Exception {
		// The route without a category delegates with a null category.
		return getTemplate(user, processType, activityType, templateName, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateName,
			@PathVariable String category) throws Exception {
		// Turns ':' back into '/', so 'dept:user1' looks up templates of 'dept/user1'.
		user = unescapeUser(user);
		FromTemplateService templateService = new FromTemplateService();
		// The service takes its arguments in the order activity, process, user, category, name.
		FormTemplate template = templateService.get(activityType, processType, user, category, templateName);
		if (template == null) {
			return new ResponseEntity<FormTemplateDto>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<FormTemplateDto>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{user}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType) throws Exception {
		return getDefaultTemplate(user, processType, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{user}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String category) throws Exception {
		user = unescapeUser(user);
		FromTemplateService templateService = new FromTemplateService();
		// Looks up the user's default template for the process type and category; category is null
		// when it comes from the shorter route.
		FormTemplate template = templateService.getDefault(processType, user, category);
		if (template == null) {
			return new ResponseEntity<FormTemplateDto>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<FormTemplateDto>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateNameBase64}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateNameBase64)
			throws Exception {
		return deleteTemplate(user, processType, activityType, templateNameBase64, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{category}/{templateNameBase64}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType, @PathVariable String templateNameBase64,
			@PathVariable String category) throws Exception {
		// The owner check runs after unescaping, so the session user must equal the '/' form of
		// the path user.
		user = unescapeUser(user);
		if (!SessionUtils.getLoggedUserName().equals(user)) {
			throw new SecurityException("User [" + user + "] is not template owner");
		}
		// The last path segment is Base64-decoded first and then URL-decoded as UTF-8 to get the
		// stored template name.
		String templateName = decodeTemplateName(templateNameBase64);

		// Only the identifying fields are filled in; the delete matches on name, user, process,
		// activity and category.
		FormTemplate template = new FormTemplate();
		template.setTemplateName(templateName);
		template.setUserId(user);
		template.setProcessDefId(processType);
		template.setActivityDefId(activityType);
		template.setCategory(category);

		FromTemplateService templateService = new FromTemplateService();
		templateService.delete(template);
		return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/query", method = RequestMethod.GET)
	public List<FormTemplateDto> queryTemplate(@RequestParam(required = false) String user, 
			@RequestParam(required = false) String processId, 
			@RequestParam(required = false) String activityId, 
			@RequestParam(required = false) String process,
			@RequestParam(required = false) String activity, 
			@RequestParam(required = false) String category) throws Exception {

		FromTemplateService templateService = new FromTemplateService();
		// Any of the four filters may be null; processId and activityId do not take part in this
		// lookup.
		List<FormTemplate> templates = templateService.findByAny(process, activity, user, category);

		List<FormTemplateDto> result = new ArrayList<>();
		for (FormTemplate template : templates) {
			try {
				// Only header columns are copied and the stored JSON is not parsed, so listing
				// works without reading each template's data.
				FormTemplateDto templateDto = convertOnlyHeader(template);
				result.add(templateDto);
			} catch (Exception e) {
				// A template that fails to convert is logged and skipped, so one bad entry does
				// not fail the whole list. SLF4J takes the trailing exception as the throwable,
				// not as a format argument.
				logger.warn("Form template ({}:{}:{}:{}:{}) could not be converted to DTO", template.getUserId(), template.getProcessDefId(), template.getActivityDefId(), template.getTemplateName(),
						template.getCategory(), e);
			}
		}
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "/templates/one", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@RequestParam(required = false) String user, 
			@RequestParam(required = false) String processId, 
			@RequestParam(required = false) String activityId, 
			@RequestParam(required = false) String processType, 
			@RequestParam(required = false) String activityType, 
			@RequestParam(required = false) String category, 
			@RequestParam String templateName) throws Exception {
		FromTemplateService templateService = new FromTemplateService();
		// Unlike the path-based lookups, the user is used as given, with no ':' to '/' unescaping.
		FormTemplate template = templateService.get(activityType, processType, user, category, templateName);
		if (template == null) {
			return new ResponseEntity<FormTemplateDto>(HttpStatus.NOT_FOUND);
		}
		FormTemplateDto templateDto = convert(template);
		// Auto-mappings run only when processId and activityId are both given; otherwise the
		// template is returned as stored.
		appayDataChoosersMappings(templateDto, processId, activityId);
		return new ResponseEntity<FormTemplateDto>(templateDto, HttpStatus.OK);
	}
	
	/**
	 * FormTemplateException maps to 400 with its message in the body. Spring picks this handler
	 * over the generic Exception one because it matches more closely.
	 */
	@ExceptionHandler(FormTemplateException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleFormTemplateException(FormTemplateException exception) {
		logger.info(exception.getMessage());
		return new RestResult(false, exception.getMessage());
	}

	/**
	 * Every other exception maps to 500 with a RestResult that carries no message; the message
	 * goes only to the info log.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public RestResult handleError(Exception exception) {
		logger.info(exception.getMessage());
		return new RestResult(false);
	}

	private String decodeTemplateName(String nameBase64) throws UnsupportedEncodingException {
		// Decodes the Base64 bytes into a String with the platform default charset, then
		// URL-decodes them.
		String nameURI = new String(Base64.decodeBase64(nameBase64));
		String templateName = URLDecoder.decode(nameURI, "UTF-8");
		return templateName;
	}

	private String unescapeUser(String user) {
		return user.replace(":", "/");
	}

	private FormTemplate convert(FormTemplateDto templateDto) throws JsonProcessingException {
		if (templateDto == null) {
			return null;
		}
		FormTemplate template = new FormTemplate();
		template.setTemplateName(templateDto.getName());
		template.setCategory(templateDto.getCategory());
		template.setProcessDefId(templateDto.getProcessType());
		template.setActivityDefId(templateDto.getActivityType());
		template.setDefault(templateDto.isDefaultTemplate());
		// The entity's userId always comes from the session, not from the DTO's owner field.
		template.setUserId(SessionUtils.getLoggedUserName());
		ObjectMapper mapper = new ObjectMapper();
		// The whole DTO, header fields included, is stored as JSON in data.
		template.setData(mapper.writeValueAsString(templateDto));
		logger.info("Serialized template JSON: {}", template.getData());
		template.setVersion(templateDto.getVersion());
		return template;
	}

	private FormTemplateDto convert(FormTemplate template) throws Exception {
		if (template == null) {
			return null;
		}
		logger.info("Deserializing template JSON: {}", template.getData());
		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties are ignored, so stored JSON containing fields the DTO lacks can still
		// be read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		FormTemplateDto dto = mapper.readValue(template.getData(), FormTemplateDto.class);
		// Header values are then overwritten from the entity columns, so the columns win over the
		// copies inside the JSON.
		dto.setName(template.getTemplateName());
		dto.setCategory(template.getCategory());
		dto.setProcessType(template.getProcessDefId());
		dto.setActivityType(template.getActivityDefId());
		dto.setOwner(template.getUserId());
		dto.setVersion(template.getVersion());
		dto.setDefaultTemplate(template.getDefault());
		return dto;
	}
	
	private FormTemplateDto convertOnlyHeader(FormTemplate template) throws Exception {
		if (template == null) {
			return null;
		}
		FormTemplateDto dto = new FormTemplateDto();
		dto.setName(template.getTemplateName());
		dto.setCategory(template.getCategory());
		dto.setProcessType(template.getProcessDefId());
		dto.setActivityType(template.getActivityDefId());
		dto.setOwner(template.getUserId());
		dto.setVersion(template.getVersion());
		dto.setDefaultTemplate(template.getDefault());
		return dto;
	}
	
	
	private void appayDataChoosersMappings(FormTemplateDto template, String processId, String activityId) {
		// Returns without change when either id is blank, the template is null or it has no grids.
		if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId) || template == null || CollectionUtils.isEmpty(template.getGrids())) {
			return;
		}
		// The context is built once, before any grid is replaced, so every grid's mapping sees the
		// values as loaded rather than the output of grids mapped earlier.
		Map<String, Object> context = convertDataToContext(template);
		template.getGrids().forEach(grid -> {
			AutoMappingExecutorConfig config = new AutoMappingExecutorConfig(grid.getData(), processId, activityId);
			config.setActivityContext(context);
			// Each grid's rows are replaced by the rows the auto-mapping executor returns for
			// them.
			grid.setData(autoMappingExecutor.applyDataChoosersAutoMappings(config).getData());
		});
	}
	
	private Map<String, Object> convertDataToContext(FormTemplateDto template) {
		Map<String, Object> context = new HashMap<>();
		if (!CollectionUtils.isEmpty(template.getFields())) {
			// Field ids map to their values first. Grid keys merged below replace a field value
			// with the same key, and later grids replace earlier ones.
			template.getFields().forEach(field -> context.put(field.getId(), field.getValue()));
		}
		if (!CollectionUtils.isEmpty(template.getGrids())) {
			template.getGrids().forEach(grid -> context.putAll(convertDataToContext(grid.getData())));
		}
		return context;
	}

	private Map<String, Object> convertDataToContext(List<Map<String, Object>> data) {
		Map<String, Object> dataContext = new HashMap<>();
		data.forEach(
			record -> record.forEach((key, value) -> addToContext(dataContext,  key, value))
		);
		return dataContext;
	}
	
	private void addToContext(Map<String, Object> dataContext, String key, Object value) {
		// A null value counts as an empty string. Repeated keys are joined with ';', so rows
		// {a:1}, {a:null}, {a:3} give a = '1;;3'.
		String sValue = (value == null ? "" : value.toString());
		if (!dataContext.containsKey(key)) {
			dataContext.put(key, sValue);
		} else {
			dataContext.put(key, dataContext.get(key) + ";" + sValue);
		}
	}

}

/*
 * Exposes plugin management as JSON under /plugins: upload-and-install, upload-and-update, list,
 * fetch one, uninstall, start and stop, each delegating to the injected PluginFramework or to the
 * Plugin it returns. Both upload paths copy the multipart file to a temporary file, pass it to the
 * framework and delete it in a finally block whatever the outcome. Each mutating action that
 * completes calls auditSuccess, which leaves request-scoped attributes naming the plugin key.
 * Unresolved-dependency and key-conflict exceptions thrown by these handlers become a failed
 * RestResult carrying a localized message.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginKeyConflictException;
import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/plugins", produces = MediaType.APPLICATION_JSON_VALUE)
public class PluginController {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private PluginFramework framework;
	
	
	@RequestMapping(value = "/install", method = RequestMethod.POST)
	@ResponseBody
	public EntityRestResult<PluginInformation> installPlugin(@RequestParam MultipartFile file) throws IOException, InvalidPluginException {
		// The client's original file name becomes the temp-file prefix, and File.createTempFile
		// rejects a prefix shorter than three characters with IllegalArgumentException, so an
		// upload named "a" fails here before anything is installed.
		File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
        	file.transferTo(temp);
        	Plugin plugin = framework.installPlugin(temp);
        	// Auditing happens only after installPlugin returns; if it throws, the audit
        	// attributes are never set and the finally block still removes the temp file.
        	auditSuccess(plugin);
        	EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(true);
        	result.setEntity(PluginInformation.convertFrom(plugin));
        	return result;
        } finally {
        	// deleteQuietly swallows deletion failures, so cleanup cannot replace the install
        	// result or the exception already propagating.
        	FileUtils.deleteQuietly(temp);
        }
	}
	
	@RequestMapping(value = "/{key}/update", method = RequestMethod.POST)
	@ResponseBody
	public EntityRestResult<PluginInformation> updatePlugin(@PathVariable String key, @RequestParam MultipartFile file) throws IOException, InvalidPluginException {
		Plugin plugin = framework.getPlugin(key);
		// An unknown key returns a failure result with no entity before any temp file is created,
		// so nothing needs cleaning up.
		if (plugin == null) {
			return new EntityRestResult<PluginInformation>(false);
		}
		File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
        	file.transferTo(temp);
        	// The existing Plugin object is updated in place, and the entity built below is
        	// converted from that same object after the update.
        	plugin.update(temp);
        	auditSuccess(plugin);
        	EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(true);
        	result.setEntity(PluginInformation.convertFrom(plugin));
        	return result;
        } finally {
        	FileUtils.deleteQuietly(temp);
        }
	}
	
	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	public List<PluginInformation> getPlugins() {
		List<PluginInformation> result = new ArrayList<PluginInformation>();
		Collection<Plugin> plugins = framework.getPlugins();
		for (Plugin plugin : plugins) {
			result.add(PluginInformation.convertFrom(plugin));
		}
		return result;
	}

	@RequestMapping(value = "/{key}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<PluginInformation> getPlugin(@PathVariable String key) {
		Plugin plugin = framework.getPlugin(key);
		if (plugin == null) {
			// Unlike update, delete, start and stop, an unknown key here is reported as an HTTP
			// 404 status rather than as a success flag in the body.
			return new ResponseEntity<PluginInformation>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<PluginInformation>(PluginInformation.convertFrom(plugin), HttpStatus.OK);
	}

	@RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deletePlugin(@PathVariable String key) {
		// Success is set to true only when the key resolves; for an unknown key the result is
		// returned with its default state and no audit is recorded.
		RestResult result = new RestResult();
		Plugin plugin = framework.getPlugin(key);
		if (plugin != null) {
			plugin.uninstall();
			result.setSuccess(true);
			auditSuccess(plugin);
		}
		return result;
	}

	@RequestMapping(value = "/{key}/start", method = RequestMethod.POST)
	@ResponseBody
	public RestResult startPlugin(@PathVariable String key) {
		RestResult result = new RestResult();
		Plugin plugin = framework.getPlugin(key);
		if (plugin != null) {
			plugin.start();
			result.setSuccess(true);
			auditSuccess(plugin);
		}
		return result;
	}

	@RequestMapping(value = "/{key}/stop", method = RequestMethod.POST)
	@ResponseBody
	public RestResult stopPlugin(@PathVariable String key) {
		RestResult result = new RestResult();
		Plugin plugin = framework.getPlugin(key);
		if (plugin != null) {
			plugin.stop();
			result.setSuccess(true);
			auditSuccess(plugin);
		}
		return result;
	}

	
	/**
	 * Reads the thread-bound request attributes, so this works only on a thread serving a request;
	 * for key "foo" it stores auditSuccess=true and auditExtraParam="pluginId=foo" in request
	 * scope.
	 */
	private void auditSuccess(Plugin plugin) {
		RequestAttributes request = RequestContextHolder.getRequestAttributes();
		request.setAttribute("auditSuccess", true, RequestAttributes.SCOPE_REQUEST);
		request.setAttribute("auditExtraParam", "pluginId=" + plugin.getKey(), RequestAttributes.SCOPE_REQUEST);
	}
	
	/**
	 * Applies to exceptions thrown from this controller's handler methods, logging the cause and
	 * answering with a failed result instead of an error status.
	 */
	@ExceptionHandler(PluginUnresolvedDependenciesException.class)
    @ResponseBody
    private RestResult handleConstraintException(PluginUnresolvedDependenciesException e) {
		logger.error("Plugin has unresolved dependencies", e);
		return new RestResult(false, MessageHelper.getMessage("plugin.error.unresolved"));
    }

	@ExceptionHandler(PluginKeyConflictException.class)
    @ResponseBody
    private RestResult handlePluginKeyException(PluginKeyConflictException e) {
		logger.error("", e);
		// The message is resolved with the plugin's key and the key it conflicts with as its two
		// arguments.
		return new RestResult(false, MessageHelper.getMessage("plugin.error.keyconflict", new Object[] { e.getKey(), e.getConflictKey() }));
    }
}

/*
 * Exposes JSON endpoints under /plugins that list, inspect, install, update, uninstall, start and
 * stop plugins held by the injected PluginFramework. Uploaded files are copied to a temporary file
 * and handed to the framework or to the plugin. The temporary file is deleted in a finally block.
 * Install and update serialize their results with a private ObjectMapper, while the other
 * endpoints let Spring serialize the returned objects. Each successful state change marks the
 * current request with audit attributes through auditSuccess. Install, update and start reduce
 * failures to the localized message of the innermost cause, and two exception handlers turn
 * dependency and key-conflict exceptions that escape a handler into failed RestResults.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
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
@RequestMapping(value = "/plugins", produces = "application/json")
public class PluginController {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Install and update return their results as strings produced by this mapper, since those
     * mappings produce text/html rather than the class-level application/json.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private PluginFramework framework;

    @RequestMapping(value = "/install", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public String installPlugin(@RequestParam MultipartFile file) throws IOException, InvalidPluginException {
        // FilenameUtils.getName drops any directory part of the client's filename, so only the
        // base name becomes the temp-file prefix; for example "C:\\dir\\p.jar" becomes a file such
        // as "p.jar123.tmp". A prefix shorter than three characters makes createTempFile throw
        // IllegalArgumentException, and because this call sits outside the try, that exception
        // leaves the method instead of becoming a failed result.
        File temp = File.createTempFile(FilenameUtils.getName(file.getOriginalFilename()), ".tmp");
        try {
            file.transferTo(temp);
            Plugin plugin = framework.installPlugin(temp);
            auditSuccess(plugin);
            EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(true);
            result.setEntity(PluginInformation.convertFrom(plugin));
            return mapper.writeValueAsString(result);
        } catch (Exception e) {
            EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(false);
            result.setMessage(errorMessage(rootCause(e)));
            return mapper.writeValueAsString(result);
        } finally {
            // Runs on success and failure alike, so the uploaded copy does not outlive the
            // request; deleteQuietly ignores a failed delete.
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "/{key}/update", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public String updatePlugin(@PathVariable String key, @RequestParam MultipartFile file)
            throws IOException, InvalidPluginException {
        // An unknown key returns a failed result with no message, before any temporary file is
        // created.
        Plugin plugin = framework.getPlugin(key);
        if (plugin == null) {
            return mapper.writeValueAsString(new EntityRestResult<PluginInformation>(false));
        }

        File temp = File.createTempFile(FilenameUtils.getName(file.getOriginalFilename()), ".tmp");
        try {
            file.transferTo(temp);
            // The update goes through the existing Plugin object, and that object's state after
            // the update is what gets converted and returned.
            plugin.update(temp);
            auditSuccess(plugin);
            EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(true);
            result.setEntity(PluginInformation.convertFrom(plugin));
            return mapper.writeValueAsString(result);
        } catch (Exception e) {
            EntityRestResult<PluginInformation> result = new EntityRestResult<PluginInformation>(false);
            result.setMessage(errorMessage(rootCause(e)));
            return mapper.writeValueAsString(result);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public List<PluginInformation> getPlugins() {
        // Converts every plugin the framework reports, in its iteration order; an empty collection
        // yields an empty JSON array.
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
            // An unknown key answers 404 with an empty body instead of a failed result object.
            return new ResponseEntity<PluginInformation>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<PluginInformation>(PluginInformation.convertFrom(plugin), HttpStatus.OK);
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
    @ResponseBody
    // TODO: No error handling here??
    public RestResult deletePlugin(@PathVariable String key) {
        RestResult result = new RestResult();
        Plugin plugin = framework.getPlugin(key);
        // For an unknown key, the result is returned without setSuccess(true) being called and
        // without auditing.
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
        // Unlike stop and delete, both the lookup and start are wrapped here, so any exception
        // becomes a failed result with the root cause's localized message.
        try {
            Plugin plugin = framework.getPlugin(key);
            if (plugin != null) {
                plugin.start();
                result.setSuccess(true);
                auditSuccess(plugin);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(errorMessage(rootCause(e)));
        }
        return result;
    }

    private String errorMessage(Throwable exception) {
        // getLocalizedMessage may return null, in which case the result carries a null message.
        return exception.getLocalizedMessage();
    }

    /**
     * Follows getCause to the last link; for example, a RuntimeException wrapping an IOException
     * yields the IOException, and an exception without a cause yields itself.
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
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

    private void auditSuccess(Plugin plugin) {
        // Reads the request bound to the current thread through RequestContextHolder, so it works
        // only while a request is being handled. For key "reports" it stores auditSuccess=true and
        // auditExtraParam "pluginId=reports" in request scope.
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        request.setAttribute("auditSuccess", true, RequestAttributes.SCOPE_REQUEST);
        request.setAttribute("auditExtraParam", "pluginId=" + plugin.getKey(), RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * These handlers only see exceptions that escape a handler method of this controller, which
     * the catch blocks in install, update and start largely prevent.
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
        // The log message is empty, but the response message is built from the plugin's key and
        // the conflicting key through plugin.error.keyconflict.
        logger.error("", e);
        return new RestResult(
                false,
                MessageHelper.getMessage("plugin.error.keyconflict", new Object[] { e.getKey(), e.getConflictKey() }));
    }

}

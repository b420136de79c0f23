/*
 * Exposes HTTP endpoints under /llm that keep one working copy of a process map per chat id in a
 * cache, let an LLM-backed builder rewrite that copy from a text prompt, and keep it in step with
 * the client. The client first uploads the map with POST sync, then sends JSON Patch edits or
 * reads it back; each accepted change raises the stored version by one. A generation request
 * registers a cancellation handle in a second cache so the cancel endpoint, called from another
 * request, can stop it. A separate path turns a posted map into XPDL text, stores it in a
 * temp-file cache and hands back a UUID, which the GET xpdl endpoint then streams as a download.
 */
package com.valdador.pwfl.web.controller.api.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilder;
import com.valdador.pwfl.api.workflow.process.map.builder.ProcessBuildResult;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.cache.exception.PlusWorkflowCacheException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.impl.assistant.GenerationCancelledException;
import com.valdador.pwfl.impl.handler.CancellationHandler;
import com.valdador.pwfl.impl.handler.CancellationHandlerImpl;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.prompting.status.WebsocketStatusService;
import com.valdador.pwfl.support.ParametrizedRuntimeException;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ProcessElementDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.support.workflow.process.summary.ProcessMapSummaryGenerator;

import io.swagger.annotations.Api;

import javax.annotation.PostConstruct;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/llm")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
@Api(hidden = true)
public class LlmController {

    private final LlmProcessMapBuilder mapBuilder;

    private final ProcessMapper processMapper;

    private final MessageHelperBean messageHelperBean;

    private final CacheFactory cacheFactory;

    private final ProcessMapSummaryGenerator processMapSummaryGenerator;

    // Built locally rather than injected; only the PATCH sync endpoint uses it, to convert the
    // cached DTO to a JSON tree and back.
    private final ObjectMapper objectMapper = new ObjectMapper();

    // The three caches are not final because they are created in initialize, after construction,
    // so no endpoint may use them before that method has run.
    private PlusWorkflowTempFileCache xpdlCache;

    private PlusWorkflowCache<String, ZippedProcessDto> processDtoCache;

    private PlusWorkflowCache<String, CancellationHandler> processGenerationHandleCache;

    private final SimpMessagingTemplate messagingTemplate;

    @PostConstruct
    private void initialize() {
        this.xpdlCache = cacheFactory.createTempFileCache(SystemCacheId.XPDL_CACHE, TempFileCacheConfig.builder().build());
        // Cached process maps expire eight hours after their last write, after which generation
        // and PATCH calls for that chat report the map as missing until it is uploaded again.
        this.processDtoCache = cacheFactory.createCache(SystemCacheId.PROCESS_MAP_CACHE, DefaultCacheConfig.builder().expireAfterWrite(Duration.ofHours(8)).build());
        // Handles expire after thirty minutes, so a generation running longer than that can no
        // longer be cancelled by chat id.
        this.processGenerationHandleCache = cacheFactory.createCache(SystemCacheId.PROCESS_GENERATION_HANDLE_CACHE, DefaultCacheConfig.builder()
                .expireAfterWrite(Duration.ofMinutes(30))
                .build());
    }

    // Runs the builder on the cached map for this chat and replaces the cached entry with the
    // result. Failures and cancellation are never thrown; they come back as an LlmResponse whose
    // FinishReason tells the client what happened.
    @PostMapping("{chatId}/process")
    public LlmResponse buildProcessMapFromPrompt(@PathVariable String chatId, @RequestBody String prompt) {
        CancellationHandler cancellationHandler = new CancellationHandlerImpl();
        try {
            ZippedProcessDto currentZippedProcessDto = processDtoCache.get(chatId);
            // A map must have been uploaded through POST sync first; without one the call fails
            // before any handle is registered.
            if (currentZippedProcessDto == null) {
                return new LlmResponse(null, messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"), FinishReason.FAILURE);
            }
            // Put replaces any handle already stored for this chat, so a cancel request reaches
            // only the most recent generation.
            processGenerationHandleCache.put(chatId, cancellationHandler);
            Process currentProcess = processMapper.toProcess(currentZippedProcessDto.getModel());

            LlmProcessMapBuilder.Context context = LlmProcessMapBuilder.Context.builder()
                    .prompt(prompt)
                    .process(currentProcess)
                    .locale(LocaleContextHolder.getLocale())
                    .statusService(new WebsocketStatusService(chatId, messagingTemplate))
                    .cancellationHandler(cancellationHandler)
                    .build();

            ProcessBuildResult processBuildResult = mapBuilder.buildProcessMapFromPrompt(context);
            Process newProcess = processBuildResult.process();
            ProcessDto newProcessDto = processMapper.toDto(newProcess);
            // The version follows the cached copy, not the builder output: a cached version 3
            // yields 4.
            newProcessDto.setVersion(currentZippedProcessDto.getModel().getVersion() + 1);
            // The new entry holds an element DTO with an empty list, so element data cached
            // earlier for this chat is not carried over.
            ProcessElementDto newProcessElementDto = new ProcessElementDto(new ArrayList<>());
            ZippedProcessDto newZippedProcessDto = new ZippedProcessDto(newProcessDto, newProcessElementDto);
            processDtoCache.put(chatId, newZippedProcessDto);
            return new LlmResponse(newProcessDto, processMapSummaryGenerator.generateSummary(processBuildResult.agentSummary(), newProcessDto), FinishReason.SUCCESS);
        } catch (GenerationCancelledException e) {
            log.info("Map generation has been cancelled");
            return new LlmResponse(null, null, FinishReason.CANCELLED);
        } catch (Exception e) {
            log.warn("Error occurred while generating process map", e);
            return new LlmResponse(null, messageHelperBean.getMessage("Problem_podczas_generowania_mapy_procesu"), FinishReason.FAILURE);
        } finally {
            cancellationHandler.notifyFinished();
            processGenerationHandleCache.invalidate(chatId);
        }
    }

    @PostMapping("/{chatId}/process/cancel")
    public void cancelProcessGeneration(@PathVariable String chatId) {
        // Does nothing when no handle is cached, for example after the generation finished or its
        // entry expired.
        Optional.ofNullable(processGenerationHandleCache.getIfPresent(chatId)).ifPresent(CancellationHandler::cancel);
    }

    @PostMapping("/process/xpdl")
    public UUID buildProcessMapFromPrompt(@RequestBody ZippedProcessDto zippedProcessDto) {
        // The first ten characters of a random UUID serve as both the package id and the stored
        // file name.
        String packageId = UUID.randomUUID().toString().substring(0, 10);
        // The time part uses hyphens instead of colons, keeping the name free of colons.
        String packageName = "Process Map %s".formatted(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")));
        Process process = processMapper.toProcess(zippedProcessDto.getModel());
        ProcessElement processElement = processMapper.toElement(zippedProcessDto.getElement());
        Package pkg = new Package(packageId, packageName);
        pkg.getProcesses().add(process);
        PackageElement pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processElement);
        ZippedPackage zippedPackage = new ZippedPackage(pkg, pkgElement);
        String xpdlContent = XpdlBuilderService.buildBy(zippedPackage);
        // The returned UUID is the cache key the client must pass to GET /process/xpdl to download
        // the file.
        return xpdlCache.putRaw(packageId + ".xpdl", xpdlContent);
    }

    @PostMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody ZippedProcessDto zippedProcessDto) throws ExecutionException {
        // Only a first upload is accepted; if a map is already cached the client gets 409 and
        // should use PATCH or GET instead.
        if (processDtoCache.get(chatId) != null) {
            return new ResponseEntity<>("Process is already on the server", HttpStatus.CONFLICT);
        }
        ProcessDto process = zippedProcessDto.getModel();
        // Whatever version the client sent is reset to 1, the start of the server-side count.
        process.setVersion(1);
        processDtoCache.put(chatId, zippedProcessDto);
        return new ResponseEntity<>(process.getVersion(), HttpStatus.OK);
    }

    @PatchMapping("{chatId}/process/sync")
    public synchronized ResponseEntity<?> sync(@PathVariable String chatId, @RequestBody JsonPatch patch) throws ExecutionException {
        ZippedProcessDto zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }

        try {
            int currentVersion = zippedProcessDto.getModel().getVersion();
            // The patch is applied to the JSON form of the whole zipped DTO, so patch paths
            // address both its model and element parts.
            JsonNode processNode = objectMapper.valueToTree(zippedProcessDto);
            JsonNode patchedNode = patch.apply(processNode);
            ZippedProcessDto patchedZippedProcessDto = objectMapper.treeToValue(patchedNode, ZippedProcessDto.class);

            // The new version is derived from the copy read before patching, so a patch that edits
            // the version field is overridden: cached 4 always becomes 5.
            int newVersion = currentVersion + 1;
            patchedZippedProcessDto.getModel().setVersion(newVersion);
            processDtoCache.put(chatId, patchedZippedProcessDto);
            return new ResponseEntity<>(newVersion, HttpStatus.OK);
        } catch (JsonPatchException e) {
            log.warn("Conflict occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.CONFLICT);
        } catch (Exception e) {
            log.warn("Error occurred on json patch", e);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }

    @GetMapping("{chatId}/process/sync")
    public ResponseEntity<?> sync(@PathVariable String chatId) throws JsonProcessingException, ExecutionException {
        ZippedProcessDto zippedProcessDto = processDtoCache.get(chatId);
        if (zippedProcessDto == null) {
            return new ResponseEntity<>("Process not found", HttpStatus.NOT_FOUND);
        }
        // Returns the model and element together, including the current version the client should
        // patch against.
        return new ResponseEntity<>(zippedProcessDto, HttpStatus.OK);
    }

    @GetMapping("/process/xpdl")
    public DownloadResource getProcessMapAsXpdl(@RequestParam UUID uuid) {
        // An unknown or expired UUID raises PlusWorkflowCacheException, which the matching handler
        // below turns into 404.
        TempFileStream xpdlStream = xpdlCache.getStream(uuid, true)
                .orElseThrow(() -> new PlusWorkflowCacheException(uuid + " not found in cache"));
        return new DownloadResource(xpdlStream);
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public RestResult handleBadRequest(Exception e) {
        if (!(e instanceof ParametrizedRuntimeException parametrized)) {
            log.warn("Unhandled error occurred", e);
            return new RestResult(false);
        }
        return new RestResult(false, messageHelperBean.getMessage(parametrized.getMessageKey()));
    }

    @ExceptionHandler(PlusWorkflowCacheException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public RestResult handleBadRequest(PlusWorkflowCacheException e) {
        log.warn("Value not found in cache", e);
        return new RestResult(false);
    }

    // Process is null unless the outcome is SUCCESS; summary is null on CANCELLED and holds a
    // localized error text on FAILURE.
    public record LlmResponse(ProcessDto process, String summary, FinishReason finishReason) {
    }

    // Lets the client tell a user cancellation apart from a failed generation.
    public enum FinishReason {
        SUCCESS,
        FAILURE,
        CANCELLED
    }


}

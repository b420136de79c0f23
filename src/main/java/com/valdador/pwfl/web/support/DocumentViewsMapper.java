/*
 * Converts document view configurations between the DocumentViewsTable entity and web DTOs. toDto
 * copies the stored fields, turning flags, amount and display location into strings. It then fills
 * readable labels: the translated document class name, the user's full name, and the process and
 * task names translated from the XPDL package in the current locale. Each label starts as a
 * localized catch-all message and is replaced only when its id is set and resolves. toEntity
 * copies an add request into a new entity and parses the display location by enum constant name.
 */
package com.valdador.pwfl.web.support;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.dto.AddDocumentViewsTableDto;
import com.talrarex.database.documentViews.dto.ReadDocumentViewsTableDto;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DocumentViewsMapper {

    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private UserService userService;
    @Autowired
    private ProcessService processService;
    @Autowired
    private DocumentClassMapper documentClassMapper;

    public ReadDocumentViewsTableDto toDto(DocumentViewsTable documentViewsTable) {
        // The translator is built for the locale bound to the current thread by
        // LocaleContextHolder, so process and task names come out in the caller's language.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

        // is_descending, displayByOffice365 and displayByGoogleDocs are converted with toString,
        // so they must be non-null in the entity. showOn is sent as the enum constant name.
        ReadDocumentViewsTableDto dto = ReadDocumentViewsTableDto.builder()
                .id(documentViewsTable.getId())
                .documentViewName(documentViewsTable.getDocument_view_name())
                .documentViewDesc(documentViewsTable.getDocument_view_desc())
                .procDefId(documentViewsTable.getProc_def_id())
                .taskDefId(documentViewsTable.getTask_def_id())
                .userId(documentViewsTable.getUser_id())
                .docClassId(documentViewsTable.getDoc_class_id())
                .isDescending(documentViewsTable.getIs_descending().toString())
                .amount(String.valueOf(documentViewsTable.getAmount()))
                .regex(documentViewsTable.getRegex())
                .showOn(documentViewsTable.getShowOn().name())
                .displayByOffice365(documentViewsTable.getDisplayByOffice365().toString())
                .displayByGoogleDocs(documentViewsTable.getDisplayByGoogleDocs().toString())
                .build();

        dto.setDocClassName(MessageHelper.getMessage("Kazda"));
        // With a class id set, the name comes from DocumentClassMapper's list mapping. An id that
        // no longer resolves is shown as the id itself, so 42 becomes "42".
        if (dto.getDocClassId() != null) {
            DocumentClass documentClass = documentClassService.get(dto.getDocClassId());
            dto.setDocClassName(documentClass != null ? documentClassMapper.toReadDocumentClassDto(documentClass).getTranslatedName() : String.valueOf(dto.getDocClassId()));
        }

        String userName = MessageHelper.getMessage("Kazdy");
        // The label falls back step by step. It uses the catch-all message when no user id is set,
        // then the raw id, then the user's full name if the user exists and that name is
        // non-empty.
        if (!StringUtils.isBlank(dto.getUserId())) {
            userName = dto.getUserId();
            User user = userService.getUser(dto.getUserId(), new String[0]);
            if (user != null) {
                userName = StringUtils.defaultIfEmpty(user.getFullName(), userName);
            }
        }
        dto.setUserName(userName);

        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(documentViewsTable.getProc_def_id());
        dto.setTaskName(MessageHelper.getMessage("Kazde"));

        // Without a package for the process definition, the error is logged and the process name
        // stays the catch-all message. The task name also keeps its catch-all value.
        if (Objects.isNull(pack)) {
            log.error("Cannot find package for process {}", dto.getProcDefId());
            dto.setProcDefId(documentViewsTable.getProc_def_id());
            dto.setProcName(MessageHelper.getMessage("Kazdy"));
        } else {
            com.talrarex.parser.wrapper.Process processTranslation = XpdlKey.forPackage(pack.getId()).forProcess(documentViewsTable.getProc_def_id());
            dto.setProcName(xpdlTranslator.getString(processTranslation.getKey()));

            // A task id is translated only if that activity is still among the process's current
            // activity types. An activity no longer present is labelled with the literal text
            // "null".
            if (!StringUtils.isBlank(dto.getTaskDefId())) {
                List<ActivityType> activityTypes = processService.getActivityTypes(documentViewsTable.getProc_def_id());
                boolean isActivityStillInProcess = activityTypes.stream()
                        .anyMatch(activityType -> activityType.getActivityDefId().equals(dto.getTaskDefId()));
                dto.setTaskName(isActivityStillInProcess ? xpdlTranslator.getString(processTranslation.forActivity(documentViewsTable.getTask_def_id()).getKey()) : "null");
            }
        }
        return dto;
    }

    /**
     * Builds a new entity without an id from an add request. DocumentViewDisplayLocation.valueOf
     * needs the exact constant name: an unknown name throws IllegalArgumentException and a null
     * one throws NullPointerException.
     */
    public DocumentViewsTable toEntity(AddDocumentViewsTableDto addDocumentViewsTableDto) {
        return DocumentViewsTable.builder()
                .document_view_name(addDocumentViewsTableDto.getDocumentViewName())
                .document_view_desc(addDocumentViewsTableDto.getDocumentViewDesc())
                .proc_def_id(addDocumentViewsTableDto.getProcDefId())
                .task_def_id(addDocumentViewsTableDto.getTaskDefId())
                .user_id(addDocumentViewsTableDto.getUserId())
                .doc_class_id(addDocumentViewsTableDto.getDocClassId())
                .is_descending(addDocumentViewsTableDto.getDescending())
                .amount(addDocumentViewsTableDto.getAmount())
                .regex(addDocumentViewsTableDto.getRegex())
                .showOn(DocumentViewDisplayLocation.valueOf(addDocumentViewsTableDto.getShowOn()))
                .displayByOffice365(addDocumentViewsTableDto.getDisplayByOffice365())
                .displayByGoogleDocs(addDocumentViewsTableDto.getDisplayByGoogleDocs())
                .build();
    }

}

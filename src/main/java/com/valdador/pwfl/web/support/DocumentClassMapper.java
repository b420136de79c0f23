/*
 * Converts document class data between web DTOs and the DocumentClass entity. For create and
 * update requests, name and description are sanitized with Jsoup, the file size limit is
 * multiplied by 1024, and incomplete expiration or cipher settings fall back to defaults. The
 * target directory is resolved through ArchiveStorageService, and a missing directory aborts with
 * a ServiceException. Create builds a new entity, while update loads an existing one from
 * DocumentClassService and overwrites it, keeping a few earlier values. The read mappings take
 * translated name and description from the entity or the service, and the list variant also
 * collects translated names of associated child classes.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.ExpirationType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.CipherAlgorithmDto;
import com.valdador.pwfl.web.dto.archive.CipherModeDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassDto;
import com.valdador.pwfl.web.dto.archive.ExpirationTypeDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DocumentClassMapper {

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private ArchiveStorageService archiveStorageService;

    @Autowired
    private DirectoryMapper directoryMapper;

    @Autowired
    private DocumentClassAssociationService documentClassAssociationService;

    /**
     * Builds a new, unsaved entity from a create request. The DTO name must be non-null because it
     * is trimmed before Jsoup cleaning, while a null description becomes an empty string. A
     * missing directory id, or an id the storage service cannot resolve, throws ServiceException,
     * so no half-built entity is returned.
     */
    public DocumentClass toEntity(CreateDocumentClassDto createDocumentClassDto) {
        DocumentClass documentClass = new DocumentClass();
        // Jsoup.clean with Safelist.basic strips any markup outside the basic formatting set, so
        // the stored name keeps only those tags.
        String documentClassName = Jsoup.clean(createDocumentClassDto.getName().trim(), Safelist.basic());
        documentClass.setName(documentClassName);
        String documentClassDescription = (createDocumentClassDto.getDescription() != null) ? Jsoup.clean(createDocumentClassDto.getDescription().trim(), Safelist.basic()) : "";
        documentClass.setDescription(documentClassDescription);
        if (createDocumentClassDto.getMaxFileSizeMb() != null) {
            documentClass.setMaxFileSize(createDocumentClassDto.getMaxFileSizeMb() * 1024L);
        }
        ExpirationType expirationType = createDocumentClassDto.getExpirationType();
        // Expiration is applied only as a pair. A type without a value, or a value without a type,
        // falls back to type "on" with an empty expiration.
        if (expirationType != null && !StringUtils.isBlank(createDocumentClassDto.getExpiration())) {
            documentClass.setExpirationType(expirationType.getValue());
            documentClass.setExpiration(createDocumentClassDto.getExpiration());
        } else {
            documentClass.setExpirationType("on");
            documentClass.setExpiration("");
        }
        // A request without a directory is rejected with its own message before any directory
        // lookup is made.
        if (createDocumentClassDto.getDirectoryId() == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_wybrano_katalogu"));
        }
        Directory directory = this.archiveStorageService.getDirectory(createDocumentClassDto.getDirectoryId(), new String[0]);
        if (directory == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_katalogu", new Object[]{createDocumentClassDto.getDirectoryId()}));
        }
        documentClass.setDirectory(directory);
        documentClass.setIndexing(createDocumentClassDto.isIndexing());
        documentClass.setEncoding(createDocumentClassDto.isEncoding());
        documentClass.setCompressing(createDocumentClassDto.isCompressing());
        documentClass.setShowByLink(createDocumentClassDto.isShowByLink());
        CipherAlgorithm cipherAlgorithm = createDocumentClassDto.getCipherAlgorithm();
        CipherMode cipherMode = createDocumentClassDto.getCipherMode();
        if (cipherAlgorithm != null && documentClass.isEncoding()) {
            documentClass.setCipherAlgorithm(cipherAlgorithm.name());
            documentClass.setKeyLength(createDocumentClassDto.getKeyLength());
            documentClass.setCipherMode((cipherMode != null) ? cipherMode : CipherMode.CBC);
        } else {
            documentClass.setCipherAlgorithm("");
            documentClass.setKeyLength(0L);
            documentClass.setCipherMode(null);
        }
        // On create, a blank logical connection is replaced by
        // DocumentClass.DEFAULT_LOGICAL_CONNECTION.
        if (StringUtils.isNotBlank(createDocumentClassDto.getLogicalConnection())) {
            documentClass.setLogicalConnection(createDocumentClassDto.getLogicalConnection());
        } else {
            documentClass.setLogicalConnection(DocumentClass.DEFAULT_LOGICAL_CONNECTION);
        }
        documentClass.setIconName(DivanteIcon.fromCode(createDocumentClassDto.getIconName()));
        documentClass.setIconColor(DivanteColor.fromCode(createDocumentClassDto.getIconColor()));
        // trimToNull stores blank or whitespace-only extension lists as null rather than as empty
        // strings.
        documentClass.setAllowedExtensions(StringUtils.trimToNull(createDocumentClassDto.getAllowedExtensions()));
        documentClass.setBlockedExtensions(StringUtils.trimToNull(createDocumentClassDto.getBlockedExtensions()));
        return documentClass;
    }

    /**
     * Loads the existing entity by id and overwrites its fields from the update request, returning
     * the same instance DocumentClassService handed back. An unknown id throws ServiceException.
     * Name, description, size, expiration, directory and extension handling follow the same rules
     * as the create path.
     */
    public DocumentClass toEntity(UpdateDocumentClassDto updateDocumentClassDto, Long documentClassId) {
        DocumentClass documentClass = this.documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", new Object[]{documentClassId}));
        }
        String documentClassName = Jsoup.clean(updateDocumentClassDto.getName().trim(), Safelist.basic());
        documentClass.setName(documentClassName);
        String documentClassDescription = (updateDocumentClassDto.getDescription() != null) ? Jsoup.clean(updateDocumentClassDto.getDescription().trim(), Safelist.basic()) : "";
        documentClass.setDescription(documentClassDescription);
        if (updateDocumentClassDto.getMaxFileSizeMb() != null) {
            documentClass.setMaxFileSize(updateDocumentClassDto.getMaxFileSizeMb() * 1024L);
        }
        ExpirationType expirationType = updateDocumentClassDto.getExpirationType();
        if (expirationType != null && !StringUtils.isBlank(updateDocumentClassDto.getExpiration())) {
            documentClass.setExpirationType(expirationType.getValue());
            documentClass.setExpiration(updateDocumentClassDto.getExpiration());
        } else {
            documentClass.setExpirationType("on");
            documentClass.setExpiration("");
        }
        Directory directory = this.archiveStorageService.getDirectory(updateDocumentClassDto.getDirectoryId(), new String[0]);
        if (directory == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_katalogu", new Object[]{updateDocumentClassDto.getDirectoryId()}));
        }
        documentClass.setDirectory(directory);
        documentClass.setIndexing(updateDocumentClassDto.isIndexing());
        documentClass.setEncoding(updateDocumentClassDto.isEncoding());
        documentClass.setCompressing(updateDocumentClassDto.isCompressing());
        documentClass.setShowByLink(updateDocumentClassDto.isShowByLink());
        CipherAlgorithm cipherAlgorithm = updateDocumentClassDto.getCipherAlgorithm();
        CipherMode cipherMode = updateDocumentClassDto.getCipherMode();
        if (cipherAlgorithm != null && documentClass.isEncoding()) {
            documentClass.setCipherAlgorithm(cipherAlgorithm.name());
            documentClass.setKeyLength(updateDocumentClassDto.getKeyLength());
            // The mode falls back in order: the mode in the request, then the mode already on the
            // entity, then CBC. A request with an algorithm but no mode, on a class that already
            // had a mode, therefore keeps that earlier mode.
            documentClass.setCipherMode((cipherMode != null) ? cipherMode : ((documentClass.getCipherMode() != null) ? documentClass.getCipherMode() : CipherMode.CBC));
        } else {
            documentClass.setCipherAlgorithm("");
            documentClass.setKeyLength(0L);
            documentClass.setCipherMode(null);
        }
        // Unlike create, a blank value here leaves the stored logical connection unchanged instead
        // of resetting it to the default.
        if (StringUtils.isNotBlank(updateDocumentClassDto.getLogicalConnection())) {
            documentClass.setLogicalConnection(updateDocumentClassDto.getLogicalConnection());
        }
        documentClass.setIconName(DivanteIcon.fromCode(updateDocumentClassDto.getIconName()));
        documentClass.setIconColor(DivanteColor.fromCode(updateDocumentClassDto.getIconColor()));
        documentClass.setAllowedExtensions(StringUtils.trimToNull(updateDocumentClassDto.getAllowedExtensions()));
        documentClass.setBlockedExtensions(StringUtils.trimToNull(updateDocumentClassDto.getBlockedExtensions()));
        return documentClass;
    }

    /**
     * Maps an entity to the full DTO used for editing. Enum-backed fields stored as strings are
     * matched back case-insensitively. A stored value that matches no constant, such as the empty
     * algorithm name written when encoding is off, becomes null in the DTO.
     */
    public DocumentClassDto toDocumentClassDto(DocumentClass documentClass) {
        Directory directory = documentClass.getDirectory();
        // The attached directory is re-read by id through the storage service with "rootDir" and
        // "device" passed along, and DirectoryMapper converts that result, not the original
        // reference.
        if (directory != null)
            directory = this.archiveStorageService.getDirectory(directory.getId(), new String[]{"rootDir", "device"});
        Optional<ExpirationType> expirationType = Arrays.<ExpirationType>stream(ExpirationType.values())
                .filter(type -> type.getValue().equalsIgnoreCase(documentClass.getExpirationType()))
                .findFirst();
        Optional<CipherAlgorithm> cipherAlgorithm = Arrays.<CipherAlgorithm>stream(CipherAlgorithm.values())
                .filter(type -> type.name().equalsIgnoreCase(documentClass.getCipherAlgorithm()))
                .findFirst();
        CipherMode cipherMode = documentClass.getCipherMode();
        // A translation already present on the entity is used as is. Only a blank one triggers a
        // lookup in DocumentClassService for that field.
        String translatedName = StringUtils.isNotBlank(documentClass.getTranslatedName()) ? documentClass.getTranslatedName() : this.documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
        String translatedDescription = StringUtils.isNotBlank(documentClass.getTranslatedDescription()) ? documentClass.getTranslatedDescription() : this.documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION);
        // maxFileSizeMb uses integer division by 1024, so a stored 5120 gives 5 and a stored 5000
        // gives 4.
        return DocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .translatedName(translatedName)
                .description(documentClass.getDescription())
                .translatedDescription(translatedDescription)
                .maxFileSizeMb((documentClass.getMaxFileSize() != null) ? Long.valueOf(documentClass.getMaxFileSize() / 1024L) : null)
                .expirationType(expirationType.map(ExpirationTypeDto::from).orElse(null))
                .expiration(documentClass.getExpiration())
                .directory((directory != null) ? this.directoryMapper.fromEntity(directory) : null)
                .indexing(documentClass.isIndexing())
                .encoding(documentClass.isEncoding())
                .cipherAlgorithm(cipherAlgorithm.map(CipherAlgorithmDto::from).orElse(null))
                .keyLength(documentClass.getKeyLength())
                .cipherMode((cipherMode != null) ? CipherModeDto.from(cipherMode) : null)
                .compressing(documentClass.isCompressing())
                .showByLink(documentClass.isShowByLink())
                .logicalConnection(documentClass.getLogicalConnection())
                .iconName(documentClass.getIconName().getCode())
                .iconColor(documentClass.getIconColor().getCode())
                .allowedExtensions(documentClass.getAllowedExtensions())
                .blockedExtensions(documentClass.getBlockedExtensions())
                .build();
    }

    /**
     * Maps an entity to the lighter DTO used for listing. Besides translated name and description,
     * it asks DocumentClassAssociationService for associations where this class is the parent. It
     * collects each child's translated name in the order the service returns them, and no
     * associations give an empty list.
     */
    public ReadDocumentClassDto toReadDocumentClassDto(DocumentClass documentClass) {
        String translatedName = StringUtils.isNotBlank(documentClass.getTranslatedName()) ? documentClass.getTranslatedName() : this.documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
        String translatedDescription = StringUtils.isNotBlank(documentClass.getTranslatedDescription()) ? documentClass.getTranslatedDescription() : this.documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION);
        List<String> childAssociatedClassesNames = this.documentClassAssociationService
                .getDocClassAssociationsForParentDocClass(documentClass.getId())
                .stream()
                .map(documentClassAssociation -> this.documentClassService.getDocumentClassTranslation(documentClassAssociation.getChildClass().getId(), TranslatedFieldType.NAME))
                .collect(Collectors.toList());
        return ReadDocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .translatedName(translatedName)
                .description(documentClass.getDescription())
                .translatedDescription(translatedDescription)
                .orderId(documentClass.getOrderId())
                .iconName(documentClass.getIconName().getCode())
                .iconColor(documentClass.getIconColor().getCode())
                .childAssociatedClassesNames(childAssociatedClassesNames)
                .build();
    }
}

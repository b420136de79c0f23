package com.valdador.pwfl.administration.archive;

import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * A file as a user opens it from a process activity or the archive, after every read hook
 * ({@link com.valdador.pwfl.workflow.support.ReadFileEvent}) ran over it. Showing a document asks
 * for it twice (the page decides on the sandbox, then the file is sent), so the result is kept a
 * short while per file, user, process and activity and the hooks run once. A refusal by a hook is
 * not kept.
 */
@Component
public class DocumentHookCache {

	private static final long MAX_BYTES = 64L * 1024 * 1024;

	private final Cache<Key, Loaded> cache = CacheBuilder.newBuilder()
			.maximumWeight(MAX_BYTES)
			.weigher((Key key, Loaded loaded) -> loaded.content.length)
			.expireAfterWrite(1, TimeUnit.MINUTES)
			.build();

	/** Which file, opened by whom, from which process and activity (both null from the archive). */
	public record Key(Long fileId, String userName, String processId, String activityId) {
	}

	private record Loaded(byte[] content, String fileName, String extension, String mimeType) {
	}

	/**
	 * The file for that key, from the cache or read from disk through the read hooks; each call gets
	 * its own stream over the content.
	 *
	 * @throws ReadFileEventException when a hook refuses the file to the user
	 */
	public OpenedFileContext getOrLoad(Key key) throws ReadFileEventException, Exception {
		Loaded loaded = cache.getIfPresent(key);
		if (loaded == null) {
			loaded = load(key);
			cache.put(key, loaded);
		}
		return new OpenedFileContext(new ByteArrayInputStream(loaded.content), loaded.fileName, loaded.extension,
				loaded.mimeType, null);
	}

	private Loaded load(Key key) throws ReadFileEventException, Exception {
		WfFile wfFile = ServiceFactory.getFileService().getFile(key.fileId());
		String originalName = wfFile.getFileName();
		String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(originalName.toLowerCase());
		int dot = originalName.lastIndexOf('.');
		String fileName = dot < 0 ? originalName : originalName.substring(0, dot);
		String extension = dot < 0 ? "" : originalName.substring(dot + 1);
		try (InputStream raw = new FileInputStream(wfFile.getFullPath());
				InputStream in = CipherManager.decryptFile(ZipArchiverManager.uncompress(raw, wfFile),
				wfFile);
				InputStream hooked = ReadFileEventManager.execute(in, wfFile, mimeType, key.processId(), key.activityId(),
						key.userName()).getInputStream()) {
			return new Loaded(IOUtils.toByteArray(hooked), fileName, extension, mimeType);
		}
	}
}

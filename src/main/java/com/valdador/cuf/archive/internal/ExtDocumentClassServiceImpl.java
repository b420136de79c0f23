package com.valdador.cuf.archive.internal;

import com.valdador.cuf.archive.ExtDocumentClassService;

/** The instance of {@link ExtDocumentClassService} that CufServiceFactory makes. */
public class ExtDocumentClassServiceImpl implements ExtDocumentClassService {
}

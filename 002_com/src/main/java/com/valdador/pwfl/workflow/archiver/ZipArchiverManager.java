package com.valdador.pwfl.workflow.archiver;

public class ZipArchiverManager {
}

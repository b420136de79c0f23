package com.valdador.pwfl.upgrade;

/**
 * Status upgradu dla danej operacji
 * 
 */
public enum UpgradeStatus {
    /**
     * Operacja jeszcze nie rozpoczęta
     */
    NOT_STARTED,
    /**
     * Operacja w trakcie wykonywania
     */
    RUNNING,
    /**
     * Operacja została zakończona
     */
    COMPLETE
}

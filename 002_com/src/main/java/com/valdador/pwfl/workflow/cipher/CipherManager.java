package com.valdador.pwfl.workflow.cipher;

public class CipherManager {
}

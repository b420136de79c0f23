package com.valdador.plugin.framework.service;

public @interface Provides {
}

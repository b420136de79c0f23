package com.valdador.cuf.web.dto.form;

public class FormTemplateDto {
}

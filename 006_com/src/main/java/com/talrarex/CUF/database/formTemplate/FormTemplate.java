package com.talrarex.CUF.database.formTemplate;

public class FormTemplate {
}

package com.talrarex.CUF.util.extension;

public class InternalDataBase {
}

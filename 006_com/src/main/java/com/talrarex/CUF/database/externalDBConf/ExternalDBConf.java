package com.talrarex.CUF.database.externalDBConf;

public class ExternalDBConf {
}

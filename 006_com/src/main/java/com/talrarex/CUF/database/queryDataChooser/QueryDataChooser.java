package com.talrarex.CUF.database.queryDataChooser;

public class QueryDataChooser {
}

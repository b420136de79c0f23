package com.talrarex.util.workflowData;

public class ProcessData {
}

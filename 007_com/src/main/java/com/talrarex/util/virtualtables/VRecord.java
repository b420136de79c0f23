package com.talrarex.util.virtualtables;

public class VRecord {
}

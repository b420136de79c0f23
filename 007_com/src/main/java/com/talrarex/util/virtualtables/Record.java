package com.talrarex.util.virtualtables;

public class Record {
}

package com.talrarex.util.virtualtables;

public class VTable {
}

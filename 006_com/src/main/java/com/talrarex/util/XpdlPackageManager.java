package com.talrarex.util;

public class XpdlPackageManager {
}

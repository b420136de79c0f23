package com.talrarex.util;

public class Tools extends CoreTools {
}

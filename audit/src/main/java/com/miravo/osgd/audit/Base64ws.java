package com.miravo.osgd.audit;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class Base64ws {

    public static String base64_encode(String cleartext) {
    	try {
	        // Encodes the UTF-8 bytes and turns '=' padding into '*', so "a" gives "YQ==" and then
	        // "YQ**".
	        return Base64.getEncoder().encodeToString(cleartext.getBytes("UTF-8")).replace('=', '*');
    	} catch(UnsupportedEncodingException e) {
    		return cleartext;
    	}
    }

    public static String base64_encodews(String cleartext) {
    	try {
	        // URL-style variant: '=' becomes '.', '+' becomes '-' and '/' becomes '_'.
	        return Base64.getEncoder().encodeToString(cleartext.getBytes("UTF-8")).replace('=', '.').replace("+", "-").replace("/", "_");
    	} catch(UnsupportedEncodingException e) {
    		return cleartext;
    	}
    }
}

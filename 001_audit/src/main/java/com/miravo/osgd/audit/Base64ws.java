package com.miravo.osgd.audit;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class Base64ws {

    public static String base64_encode(String cleartext) {
    	try {
	        // Encodes the UTF-8 bytes and turns '=' padding into '*', so "a" gives "YQ==" and then
	        // "YQ**".
	        byte[] encodeBytes = Base64.getEncoder().encodeToString(cleartext.getBytes("UTF-8")).getBytes(); 
	        return new String(encodeBytes).replace('=', '*');
    	} catch(UnsupportedEncodingException e) {
    		return cleartext;
    	}
    }

    public static String base64_encodews(String cleartext) {
    	try {
	        byte[] encodeBytes = Base64.getEncoder().encodeToString(cleartext.getBytes("UTF-8")).getBytes(); 
	        // URL-style variant: '=' becomes '.', '+' becomes '-' and '/' becomes '_'.
	        return new String(encodeBytes).replace('=', '.').replace("+", "-").replace("/", "_");
    	} catch(UnsupportedEncodingException e) {
    		return cleartext;
    	}
    }
}

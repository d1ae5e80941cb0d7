package com.rensaza.portal.webapi;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class VlxWebApiUtils {

	private static final String X_FORWARDED_FOR = "X-Forwarded-For";

	/**
	 * A request forwarded by a proxy gateway carries the X-Forwarded-For header.
	 */
	public static boolean isViaVlxGateway(HttpServletRequest request) {
		return request.getHeader(X_FORWARDED_FOR) != null;
	}

	/**
	 * The client's address: the first one the gateway names, else the connection's.
	 */
	public static String getRemoteIp(HttpServletRequest request) {
		if (isViaVlxGateway(request)) {
			return request.getHeader(X_FORWARDED_FOR).split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * The request's Cookie header as sent, or "" without one.
	 */
	public static String getHttpCookieString(HttpServletRequest request) {
		String cookies = request.getHeader("Cookie");
		return cookies != null ? cookies : "";
	}

	/**
	 * A stable id of the webtop object name, or null for a null name.
	 */
	public static String makeAppId(String name) {
		if (name == null) {
			return null;
		}
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The cn of a webtop object name such as "o=applications/cn=Notepad"; a name without a cn is
	 * its own cn.
	 */
	public static String makeCn(String name) {
		int start = name.lastIndexOf("cn=");
		if (start < 0) {
			return name;
		}
		String cn = name.substring(start + 3);
		int end = cn.indexOf('/');
		return end < 0 ? cn : cn.substring(0, end);
	}

	/**
	 * The target of a cn: every character other than a letter or digit becomes '_'.
	 */
	public static String makeTarget(String cn) {
		return cn.replaceAll("[^\\p{L}\\p{N}]", "_");
	}
}

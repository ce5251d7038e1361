package mvx.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mvx.app.common.MvxCoreFunc;

/**
 * Copy module SRCOMNUM: conversion between a number and its text, on the
 * calling program's fields. With PXALPH blank the number PXNUM is edited into
 * PXALPH (right-aligned) with PXDCCD decimals in a field of PXFLDD digits, edit
 * code PXEDTC and decimal character PXDCFM; otherwise the text in PXALPH is
 * checked against the same field and its value put in PXNUM.
 * <p>Edit codes: 1, 2, J, K with thousands separators; J, K, L, M with a minus
 * sign; 2, 4, K, M leave a zero value blank; Z gives the digits only.
 */
public class cSRCOMNUM extends GenericCPY {

	/** 0 = converted, 1 = the value does not fit the field or is not a number */
	public int PXNMER;

	private final MvxCoreFunc pgm;

	public cSRCOMNUM(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	public void COMNUM() {
		PXNMER = 0;
		if (pgm.PXALPH.isBlank()) {
			edit();
		} else {
			check();
		}
	}

	private char point() {
		return pgm.PXDCFM == ',' ? ',' : '.';
	}

	private void edit() {
		int dec = pgm.PXDCCD < 0 ? 0 : pgm.PXDCCD;
		char code = pgm.PXEDTC;
		BigDecimal value = new BigDecimal(Double.toString(pgm.PXNUM)).setScale(dec, RoundingMode.HALF_UP);
		String digits = value.abs().movePointRight(dec).toBigInteger().toString();
		if (pgm.PXFLDD > 0 && digits.length() > pgm.PXFLDD) {
			PXNMER = 1;
			return;
		}
		boolean zero = value.signum() == 0;
		if (zero && (code == '2' || code == '4' || code == 'K' || code == 'M' || code == 'Z')) {
			pgm.PXALPH.clear();
			return;
		}
		if (code == 'Z') {
			pgm.PXALPH.moveRightPad(digits);
			return;
		}
		while (digits.length() <= dec) {
			digits = "0" + digits;
		}
		String intPart = digits.substring(0, digits.length() - dec);
		StringBuffer sb = new StringBuffer();
		if (value.signum() < 0 && code != '1' && code != '2' && code != '3' && code != '4') {
			sb.append('-');
		}
		boolean group = code == '1' || code == '2' || code == 'J' || code == 'K';
		char separator = point() == ',' ? '.' : ',';
		for (int i = 0; i < intPart.length(); i++) {
			if (group && i > 0 && (intPart.length() - i) % 3 == 0) {
				sb.append(separator);
			}
			sb.append(intPart.charAt(i));
		}
		if (dec > 0) {
			sb.append(point());
			sb.append(digits.substring(digits.length() - dec));
		}
		pgm.PXALPH.moveRightPad(sb.toString());
	}

	private void check() {
		String s = pgm.PXALPH.toString().trim();
		boolean negative = false;
		if (s.startsWith("-") || s.startsWith("+")) {
			negative = s.charAt(0) == '-';
			s = s.substring(1).trim();
		} else if (s.endsWith("-") || s.endsWith("+")) {
			negative = s.charAt(s.length() - 1) == '-';
			s = s.substring(0, s.length() - 1).trim();
		}
		char point = point();
		char separator = point == ',' ? '.' : ',';
		StringBuffer intDigits = new StringBuffer();
		StringBuffer decDigits = new StringBuffer();
		boolean decimals = false;
		boolean digit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
				if (decimals) {
					decDigits.append(c);
				} else if (intDigits.length() > 0 || c != '0') {
					intDigits.append(c);
				}
			} else if (c == point && !decimals) {
				decimals = true;
			} else if (c != separator || decimals) {
				PXNMER = 1;
				return;
			}
		}
		int dec = pgm.PXDCCD < 0 ? 0 : pgm.PXDCCD;
		if (!digit || decDigits.length() > dec
				|| (pgm.PXFLDD > 0 && intDigits.length() > pgm.PXFLDD - dec)) {
			PXNMER = 1;
			return;
		}
		BigDecimal value = new BigDecimal((intDigits.length() == 0 ? "0" : intDigits.toString())
				+ (decDigits.length() == 0 ? "" : "." + decDigits));
		pgm.PXNUM = negative ? -value.doubleValue() : value.doubleValue();
	}

	public void clear() {
		PXNMER = 0;
	}
}

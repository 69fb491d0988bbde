package com.dalraria;

public class DEXT5Handler {

	/**
	 * URL 의 공백과 ASCII 외 문자를 UTF-8 로 퍼센트 인코딩한다. URL 구조와 기존 %xx 는 그대로 둔다.
	 */
	public static String getUrlEncoding(String url) throws Exception {
		StringBuffer buf = new StringBuffer();
		byte[] data = url.getBytes("UTF-8");
		for(int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b <= 0x20 || b >= 0x7F) {
				buf.append(String.format("%%%02X", b));
			} else {
				buf.append((char)b);
			}
		}
		return buf.toString();
	}
}

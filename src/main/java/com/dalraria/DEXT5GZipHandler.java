/*
 * Serves a JavaScript file to the browser, gzip-compressed when the request's Accept-Encoding
 * allows it, and keeps compressed and downloaded copies in a cache folder beside the servlet.
 * Process stores the request, response and context in fields and calls StreamGzipContents. That
 * method reads the ver, useCache and path parameters through getParam and sets servletPath. It
 * then hands off to getFileJsPath for plain output or to getFileContents for compressed output.
 * Both helpers resolve path against the servlet's folder and use the local file if isServedPath
 * accepts it; otherwise they download it once from the referer's site, but only for hosts listed
 * in the refererHosts init parameter.
 */
package com.dalraria;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DEXT5GZipHandler {
	protected String sPathChar = File.separator;
	/**
	 * Written ahead of the uncompressed body; U+FEFF encodes to three bytes in UTF-8, which is why
	 * the Content-Length in the plain branch adds 3.
	 */
	protected static String UTF8_BOM = "\uFEFF";


	/**
	 * Assigned from the request in StreamGzipContents before either file helper runs; both helpers
	 * cut it at its last slash to get the servlet's folder, so it must be set first.
	 */
	private String servletPath = "";

	private boolean _isDebugMode = false;
	public void SetDebugMode(boolean _isDebugMode){
		this._isDebugMode = _isDebugMode;
	}
	/**
	 * Trace output goes to standard out only while SetDebugMode(true) is in effect.
	 */
	private void ConsoleWrite(String msg){
		if(this._isDebugMode) System.out.println(msg);
	}

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private ServletContext application =null;

	public DEXT5GZipHandler(){
	}

	/**
	 * Returns an empty string on every path that completes, because the response body is written
	 * directly to the servlet output stream.
	 */
	public String Process(HttpServletRequest request, HttpServletResponse response, ServletContext application) throws Exception {
		this.request = request;
		this.response = response;
		this.application = application;
		return this.StreamGzipContents();
	}


	private String StreamGzipContents() throws Exception{
		String cacheKey = "";
		String cacheFile = "";
		String directoryPath = "";
		String content ="";

		// Slashes are removed from the version so it cannot add folders to the cache file names
		// built from it below.
		String jsVersion = getParam(request, "ver", "").replace("/", "");
		ConsoleWrite("DEXT5 Editor : jsVersion - " + jsVersion);
		
		String sCacheControl = getParam(request, "useCache", "");
		// Only the exact lowercase value true turns caching on; any other value, including a
		// missing parameter, leaves it off.
		boolean useCache = sCacheControl.equals("true");
		ConsoleWrite("DEXT5 Editor : useCache - " + useCache);


		String jsPath = getParam(request, "path", "");
		ConsoleWrite("DEXT5 Editor : jsPath - " + jsPath);

		boolean supportsGzip = false;
		String enc = request.getHeader("Accept-Encoding");

		// With no Accept-Encoding header, enc stays null and supportsGzip stays false, so the
		// plain branch is taken. Whitespace is removed and case folded so a value like 'GZip,
		// deflate' matches. x-gzip is echoed back if listed, otherwise gzip. The presence of the
		// header named here also turns gzip on even when Accept-Encoding lacks it.
		if (enc != null) {
			enc = enc.replaceAll("\\s+", "").toLowerCase();
			supportsGzip = ((enc.indexOf("gzip") != -1) || request.getHeader("---------------") != null );
			enc = (enc.indexOf("x-gzip") != -1) ? "x-gzip" : "gzip";
		}
		ConsoleWrite("DEXT5 Editor : enc - " + enc);
		ConsoleWrite("DEXT5 Editor : supportsGzip - " + supportsGzip);

		servletPath = request.getServletPath();
		ConsoleWrite("DEXT5 Editor : servletPath - " + servletPath);

		// The cache folder lives beside the servlet: for servletPath /editor/handler/gzip.jsp the
		// real path of /editor/handler is used, and files go under its cache subfolder.
		String cachePath = request.getSession().getServletContext().getRealPath(servletPath.substring(0, servletPath.lastIndexOf("/")));
		ConsoleWrite("DEXT5 Editor : cachePath - " + cachePath);

		// Both cache names carry the version, so a new ver value makes a new compressed file and a
		// new downloaded copy instead of reusing old ones.
		cacheFile = cachePath + sPathChar+ "cache" + sPathChar + "editor_core.gzip-" + jsVersion + ".gz";
		ConsoleWrite("DEXT5 Editor : cacheFile - " + cacheFile);

		directoryPath = cachePath + sPathChar+ "cache" + sPathChar;
		ConsoleWrite("DEXT5 Editor : directoryPath - " + directoryPath);

		String tempJsPath = cachePath + sPathChar+ "cache" + sPathChar + "editor_core-" + jsVersion + ".js";
		ConsoleWrite("DEXT5 Editor : tempJsPath - " + tempJsPath);

		this.response.setContentType("text/javascript; charset=UTF-8");

		//gzip 미지원 클라이언트: 압축 없이 전송
		if(!supportsGzip) {
			ConsoleWrite("DEXT5 Editor : supportsGzip - not support");

			String jPath = this.getFileJsPath(jsPath, tempJsPath);
			ConsoleWrite("DEXT5 Editor : jPath - " + jPath);

			// The length is the file's byte size plus the three bytes of the BOM written first;
			// the file is read as UTF-8 and written back as UTF-8.
			response.addHeader("Content-Length", Long.toString(new File(jPath).length()+3));
			ConsoleWrite("DEXT5 Editor : Content-Length - " + Long.toString(new File(jPath).length()+3));

			//읽어들이기
			BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(jPath), "UTF-8"));
			//보내기
			BufferedWriter outs = new BufferedWriter(new OutputStreamWriter(this.response.getOutputStream(), "UTF-8"));
			try {
				char[] buffer = new char[10240];
				int read = 0;
				//UTF-8 BOM (Zero width no-break space)
				outs.write(UTF8_BOM);
				while ((read = fin.read(buffer)) != -1) {
					outs.write(buffer, 0, read);
				}
				outs.close();
				fin.close();	
			} catch (Exception e) {
				System.out.println(e.getMessage());
			} finally {
				if (outs != null) {
					outs.close();
				}
				if (fin != null) {
					fin.close();
				}
			}
			return "";
		}
		ServletOutputStream outStream = this.response.getOutputStream();


		// Expires is set ten seconds ahead (10 * 1000 ms), and Vary tells caches that the body
		// depends on Accept-Encoding.
		int expiresOffset = 10;
		response.addHeader("Vary", "Accept-Encoding");
		response.setDateHeader("Expires", System.currentTimeMillis() + expiresOffset * 1000);

		if(useCache) cacheKey = "dext5editor."+jsVersion;

		// On a cache hit the stored bytes are already gzip data, so they are copied unchanged
		// under the matching Content-Encoding header.
		if(useCache && supportsGzip && new File(cacheFile).exists()){
		   ConsoleWrite("DEXT5 Editor : cacheFile exists.");

		   response.addHeader("Content-Encoding", enc);

		   FileInputStream fin = new FileInputStream(cacheFile);

		   byte[] buff = new byte[1024];
		   int bytes;
		   try {
			   while((bytes = fin.read(buff, 0, buff.length)) != -1){
				   outStream.write(buff, 0, bytes);
			   }
		   } finally {
			   fin.close();
		   }
		   ConsoleWrite("DEXT5 Editor : cacheFile output stream.");

		   outStream.close();

		   return "";
		}

		// Reached on a cache miss or with caching off: the source text is loaded with any leading
		// BOM removed and then compressed.
		content = this.getFileContents(jsPath, tempJsPath);

		ConsoleWrite("DEXT5 Editor : cacheFile make start.");

		response.addHeader("Content-Encoding", enc);

		// cacheKey is non-empty only when useCache is true. The gzip data is built in memory so
		// the same bytes can be both saved to the cache file and sent. A failed save still sends
		// the response, and the next request simply rebuilds the file.
		if(useCache && !cacheKey.equals("")){
			if(!new File(directoryPath).exists()){
				new File(directoryPath).mkdirs();	
			}
			ConsoleWrite("DEXT5 Editor : directoryPath - " + directoryPath);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzipStream = new GZIPOutputStream(bos);

			gzipStream.write(content.getBytes("utf-8"));
			gzipStream.close();

			try {
				   FileOutputStream fout = new FileOutputStream(cacheFile);
				   fout.write(bos.toByteArray());
				   fout.close();
			} catch (IOException e) {
				// 캐시 파일 저장 실패는 무시하고 응답은 계속 전송
			}
			ConsoleWrite("DEXT5 Editor : cacheFile make end.");

			outStream.write(bos.toByteArray());
			ConsoleWrite("DEXT5 Editor : cacheFile output stream.");
		} else {
			// Without caching, compression streams straight into the response; closing the gzip
			// stream writes its trailer and also closes the response stream.
			GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);

			gzipStream.write(content.getBytes("utf-8"));
			gzipStream.close();
		}

		return "";
	}

	/**
	 * A missing parameter falls back to def. Every character other than digits, letters, hyphen,
	 * underscore, comma, dot and slash is removed, so 'a b?c' becomes 'abc'.
	 */
	private String getParam(HttpServletRequest request, String name, String def){
		String s = (request.getParameter(name) != null) ? request.getParameter(name) : def;
		//허용된 문자 외에는 제거
		s = s.replaceAll("[^0-9a-zA-Z\\-_,./]+", "");
		return s;
	}

	/**
	 * Returns a filesystem path for the plain branch rather than the content. Each leading ../
	 * climbs one folder from the servlet's folder, and a leading ./ is dropped: servletPath
	 * /editor/handler/gzip.jsp with path ../js/core.js resolves to /editor/js/core.js.
	 */
	private String getFileJsPath(String path, String tempJsPath) throws Exception
	{
		String temp_path = path;
		String physicalPath = servletPath.substring(0, servletPath.lastIndexOf("/"));
		
		while (temp_path.startsWith("../"))
		{
			temp_path = temp_path.substring(3);
			physicalPath = physicalPath.substring(0, physicalPath.lastIndexOf("/"));
		}		
		
		if (temp_path.startsWith("./")) {
			temp_path = temp_path.substring(2);
		}
		physicalPath = request.getSession().getServletContext().getRealPath(physicalPath + "/" + temp_path);
		ConsoleWrite("DEXT5 Editor : physicalPath - " + physicalPath);


		String retJSPath ="";
		// A local file is used only if it exists and isServedPath accepts it; otherwise the
		// downloaded copy at tempJsPath is used, fetched first if it is absent.
		if(isServedPath(physicalPath) && new File(physicalPath).exists()){
			retJSPath = physicalPath;
			ConsoleWrite("DEXT5 Editor : retJSPath - " + retJSPath);
		} else {
			if(!new File(tempJsPath).exists()){
				ConsoleWrite("DEXT5 Editor : js file make start.");

				String OriginalString = request.getHeader("referer");
				OriginalString = OriginalString.substring(0,OriginalString.lastIndexOf("/"));
				OriginalString = OriginalString.substring(0,OriginalString.lastIndexOf("/"));
				OriginalString = OriginalString + path.replaceAll("\\.\\.", "");
				//open stream
				ConsoleWrite("DEXT5 Editor : url connection start.");
				URL url = new URL(DEXT5Handler.getUrlEncoding(OriginalString));
				if(!isRefererHost(url.getAuthority())) throw new Exception("referer host not allowed - " + url.getAuthority());
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				ConsoleWrite("DEXT5 Editor : tempJsPath - " + tempJsPath);

				FileOutputStream fos = null;
				BufferedInputStream bin = null;
				BufferedOutputStream bout = null;
				boolean isComplete = false;

				try{
				    // The file is opened for append. If the copy does not finish, the finally
				    // block deletes it so a partial file is not later reused as the cached copy.
				    fos = new FileOutputStream(tempJsPath, true);
				    bin = new BufferedInputStream(con.getInputStream());
				    bout = new BufferedOutputStream(fos);
				    int bytesRead = 0;

				    byte[] buffer = new byte[1024];

				    while((bytesRead = bin.read(buffer, 0,1024)) != -1){
				        bout.write(buffer, 0, bytesRead);
				    }
				    isComplete = true;
				}catch (Exception e){
				    throw new Exception(e.toString());
				}finally{
				    if (bout != null) bout.close();
				    if (bin != null) bin.close();
				    if (fos != null) fos.close();
				    if (!isComplete) new File(tempJsPath).delete();
				    con.getInputStream().close();
				}
				ConsoleWrite("DEXT5 Editor : js file make end.");
			}
			retJSPath = tempJsPath ;
		}
		return retJSPath;
	}
	
	/**
	 * Uses the same path resolution and one-time download as getFileJsPath, but returns the file's
	 * text decoded as UTF-8.
	 */
	private String getFileContents(String path, String tempJsPath) throws Exception {
		String temp_path = path;
		String physicalPath = servletPath.substring(0, servletPath.lastIndexOf("/"));
		
		while (temp_path.startsWith("../"))
		{
			temp_path = temp_path.substring(3);
			physicalPath = physicalPath.substring(0, physicalPath.lastIndexOf("/"));
		}		
		
		if (temp_path.startsWith("./")) {
			temp_path = temp_path.substring(2);
		}

      	physicalPath = request.getSession().getServletContext().getRealPath(physicalPath + "/" + temp_path);

		ConsoleWrite("DEXT5 Editor : physicalPath - " + physicalPath);

		if(isServedPath(physicalPath) && new File(physicalPath).exists()){
			ConsoleWrite("DEXT5 Editor : physicalPath exists.");
			FileInputStream fis = new FileInputStream(physicalPath);
			try {
				//파일의 사이즈만 한 byte 배열 선언
				int fileSize = fis.available();
				//이 부분에서 3바이트 읽어들이고
				byte[] bom = new byte[3];
				fis.read(bom, 0, 3);
				//방금 읽어들인 3개의 바이트가 UTF-8 BOM에 해당하는 값인지 체킹
				String result = "";
				// fileSize is taken from available() before any reading. If the first three bytes
				// are EF BB BF, the remaining fileSize - 3 bytes are read; otherwise the stream is
				// reopened and all fileSize bytes are read, so the three bytes already consumed
				// are kept.
				if(byteToHex(bom).equals("EFBBBF")) 
				{
					ConsoleWrite("DEXT5 Editor : bom true.");

					//BOM 이후의 나머지를 읽어들인다.
					byte[] b = new byte[fileSize - 3];
					fis.read(b);
					result = new String(b, "UTF-8");
				} else {
					ConsoleWrite("DEXT5 Editor : bom false.");

					//BOM이 없으면 처음부터 다시 읽어들인다.
					fis.close();
					fis = new FileInputStream(physicalPath);
					byte[] b = new byte[fileSize];
					fis.read(b);
					result = new String(b, "UTF-8");
				}
				return result;

			} finally{
				fis.close();
			}
		}

		// Reached when the local file is absent or refused. The download happens only while
		// tempJsPath does not exist; later calls read the existing copy.
		if(!new File(tempJsPath).exists()){
			ConsoleWrite("DEXT5 Editor : js file make start.");

			String OriginalString = request.getHeader("referer");
			OriginalString = OriginalString.substring(0,OriginalString.lastIndexOf("/"));
			OriginalString = OriginalString.substring(0,OriginalString.lastIndexOf("/"));
			OriginalString = OriginalString + path.replaceAll("\\.\\.", "");
			//open stream
			ConsoleWrite("DEXT5 Editor : url connection start.");

			URL url = new URL(DEXT5Handler.getUrlEncoding(OriginalString));
			if(!isRefererHost(url.getAuthority())) throw new Exception("referer host not allowed - " + url.getAuthority());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			ConsoleWrite("DEXT5 Editor : tempJsPath - " + tempJsPath);

			FileOutputStream fos = null;
			BufferedInputStream bin = null;
			BufferedOutputStream bout = null;
			boolean isComplete = false;

			try{
			    fos = new FileOutputStream(tempJsPath, true);
			    bin = new BufferedInputStream(con.getInputStream());
			    bout = new BufferedOutputStream(fos);
			    int bytesRead = 0;

			    byte[] buffer = new byte[1024];

			    while((bytesRead = bin.read(buffer, 0,1024)) != -1){
			        bout.write(buffer, 0, bytesRead);
			    }
			    isComplete = true;
			}catch (Exception e){
			    throw new Exception(e.toString());
			}finally{
			    if (bout != null) bout.close();
			    if (bin != null) bin.close();
			    if (fos != null) fos.close();
			    if (!isComplete) new File(tempJsPath).delete();
			    con.getInputStream().close();
			}

			ConsoleWrite("DEXT5 Editor : js file make end.");
		}

		ConsoleWrite("DEXT5 Editor : js source code out.");

		FileInputStream fis = new FileInputStream(tempJsPath);
		try {
			//파일의 사이즈만 한 byte 배열 선언
			int fileSize = fis.available();
			//이 부분에서 3바이트 읽어들이고
			byte[] bom = new byte[3];
			fis.read(bom, 0, 3);
			//방금 읽어들인 3개의 바이트가 UTF-8 BOM에 해당하는 값인지 체킹
			String result = "";
			// Same BOM handling as for the local file, applied to the downloaded copy.
			if(byteToHex(bom).equals("EFBBBF")) 
			{
				ConsoleWrite("DEXT5 Editor : bom true.");

				//BOM 이후의 나머지를 읽어들인다.
				byte[] b = new byte[fileSize - 3];
				fis.read(b);
				result = new String(b, "UTF-8");
			} else {
				ConsoleWrite("DEXT5 Editor : bom false.");

				//BOM이 없으면 처음부터 다시 읽어들인다.
				fis.close();
				fis = new FileInputStream(tempJsPath);
				byte[] b = new byte[fileSize];
				fis.read(b);
				result = new String(b, "UTF-8");
			}
			return result;

		} finally{
			fis.close();
		}
	}
	/**
	 * Requires an exact match against the comma-separated refererHosts init parameter, ignoring
	 * spaces and case. Wrapping both sides in commas stops partial matches: with 'a.com,
	 * b.com:8080', the authority b.com:8080 matches but com or a.co does not. A missing parameter
	 * or authority is rejected.
	 */
	private boolean isRefererHost(String authority) {
		String hosts = application.getInitParameter("refererHosts");
		if (hosts == null || authority == null) return false;
		return ("," + hosts.replaceAll("\\s+", "").toLowerCase() + ",").indexOf("," + authority.toLowerCase() + ",") != -1;
	}

	/**
	 * Both paths are made canonical so . and .. segments are resolved before the prefix test. The
	 * target must lie under the web root, and its first folder below the root may not be WEB-INF
	 * or META-INF in any letter case. A null path or root is rejected.
	 */
	private boolean isServedPath(String physicalPath) throws IOException {
		if (physicalPath == null) return false;
		String root = request.getSession().getServletContext().getRealPath("/");
		if (root == null) return false;
		String basePath = new File(root).getCanonicalFile().getPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		String targetPath = new File(physicalPath).getCanonicalFile().getPath();
		if (!targetPath.startsWith(basePath)) return false;
		String first = targetPath.substring(basePath.length());
		int sep = first.indexOf(File.separatorChar);
		if (sep >= 0) first = first.substring(0, sep);
		return !first.equalsIgnoreCase("WEB-INF") && !first.equalsIgnoreCase("META-INF");
	}

    /**
     * byte 배열을 hex 값으로 변환한다.
     * @param data 변환할 byte 배열
     * @return 대문자로 변환한 문자열
     */
    private static synchronized String byteToHex(byte[] data) {
        // Each byte becomes two uppercase hex digits, so the bytes EF BB BF give 'EFBBBF'.
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < data.length; i++) {
        	buf.append(byteToHex(data[i]).toUpperCase());
        }
        return(buf.toString());
    }

    private static synchronized String byteToHex(byte data) {
        StringBuffer buf = new StringBuffer();
        // The byte is widened with sign extension before the shift, so the mask keeps only the
        // high nibble: 0xEF gives 0xE, then 0xF, producing 'ef'.
        buf.append(toHexChar((data >>> 4) & 0x0F));
        buf.append(toHexChar(data & 0x0F));
        return buf.toString();
    }

    /**
     * Maps 0-9 to digits and 10-15 to lowercase a-f; callers pass only masked values from 0 to 15.
     */
    private static synchronized char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
        	return (char)('0' + i);
        else
        	return (char)('a' + (i - 10));
    }

	public static String charSetBody = "AHIJDBCEFLMNUVGKRSTOWXPQYZ";

}

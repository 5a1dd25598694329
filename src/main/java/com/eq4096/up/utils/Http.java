/*
 * Sends HTTP requests and moves bytes between streams, strings and files. httpput base64-encodes
 * its text, wraps it in a JSON object with "rsec" and "data" fields, sends it and returns the
 * response as one string. http_get returns a GET response the same way. Both report reachability
 * through service.setoffline: false after a full read, true on any exception. httpput_get_file and
 * getInputStreamFromURL instead return the open response stream, which the caller must read and
 * close, for example through writeFile.
 */
package com.eq4096.up.utils;

import android.util.Base64;

import com.eq4096.up.core.service;
import com.eq4096.up.debug.debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Http {
    public Http() {
    }

    /**
     * Request errors are not rethrown: they are logged, offline is set and whatever was read so
     * far is returned, often "". Only closing the streams in finally can throw.
     */
    public static String httpput(String cmd, String str, String method) throws Exception {
        InputStream input = null;
        OutputStream output = null;
        debug.out("http post url=" + cmd + " str=" + str);

        StringBuffer sbb = new StringBuffer();
        try {

            String rsec = "base64";

            // Base64.DEFAULT wraps output every 76 characters and ends with a newline, and
            // JSONObject escapes these as \n inside the "data" string.
            String encoded = new String(Base64.encode(str.getBytes("UTF-8"), Base64.DEFAULT));

            // the body wraps the base64 payload in a JSON envelope
            JSONObject root = new JSONObject();
            root.put("rsec", rsec);
            root.put("data", encoded);

            String body = root.toString();

            debug.out("http post after code: " + body);
            URL u1 = new URL(cmd);
            HttpURLConnection conn = (HttpURLConnection) u1.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Only connecting is limited to 1000 ms; no read timeout is set here.
            conn.setConnectTimeout(1000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            output = conn.getOutputStream();
            output.write(body.getBytes("UTF8"));
            // getInputStream sends the request and throws for an error status, which the catch
            // then treats as offline.
            input = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line;
            // readLine drops line terminators, so a response "a\nb" is returned as "ab".
            while ((line = br.readLine()) != null) {
                sbb.append(line);
            }

            service.setoffline(false);

        }
        catch (Exception ex) {
            debug.out("post_to_server exception " + ex.toString() + "url=" + cmd + " str=" + str);
            ex.printStackTrace();
            service.setoffline(true);
        }
        finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }

        debug.out("post_to_server return " + new String(sbb));
        return new String(sbb);

    }

    /**
     * Handles errors the same way as httpput: nothing is rethrown, offline is set to true, and an
     * empty or partial string is returned.
     */
    public static  String http_get(String cmd) throws Exception
    {
        InputStream input = null;


        debug.out("http_get " +cmd);

        StringBuffer sbb = new StringBuffer();
        try {

            URL u1 = new URL(cmd);
            HttpURLConnection conn = (HttpURLConnection) u1.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "UTF-8");

            conn.setConnectTimeout(1000);

            input = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = br.readLine()) != null) {
                sbb.append(line);
            }
            service.setoffline(false);
        }
        catch (Exception ex) {
            debug.out("http_get exception " + ex.toString());
            service.setoffline(true);
        }
        finally {
            if (input != null) {
                input.close();
            }
        }

        return new String(sbb);
    }

    public static String http_post(String cmd, String str) throws Exception {
        String r = httpput(cmd, str, "POST");
        debug.out("http_post ret=" + r);
        return r;
    }

    public static InputStream http_post_get_file(String cmd, String str) throws Exception {
        return httpput_get_file(cmd, str, "POST");
    }

    public static String http_put(String cmd, String str) throws Exception {
        return httpput(cmd, str, "PUT");
    }

    /**
     * dir and sFileName are not used; the stream comes from httpUrl alone.
     */
    public static InputStream downFile(String httpUrl, String dir, String sFileName)
            throws Exception {

        return getInputStreamFromURL(httpUrl);

    }


    /**
     * Copies in 4096-byte chunks until read returns -1. Both the file and the input stream are
     * closed, even when a write fails.
     */
    public static void writeFile(File f, InputStream input) throws Exception {

        File fParent = f.getParentFile();
        if (!fParent.exists()) {
            fParent.mkdirs();
        }

        byte b[] = new byte[4096];
        FileOutputStream fOut = new FileOutputStream(f);
        try {
            while (true)
            {
                int count = input.read(b, 0, b.length);
                if (count < 0) break;
                fOut.write(b, 0, count);
            }
        } finally {
            fOut.close();
            input.close();
        }

    }

    /**
     * Returns "" for a missing file. The buffer is sized from f.length(), and the loop repeats
     * because one read may return fewer bytes. If the stream ends early, only the first total
     * bytes are decoded as UTF-8.
     */
    public static String readFile(File f) throws Exception {

        if (!f.exists()) {
            return "";
        }

        int i = (int)f.length();
        byte b[] = new byte[i];
        InputStream fIn = new FileInputStream(f);

        int total = 0;
        while (total < b.length) {
            int rc = fIn.read(b, total, b.length - total);
            if (rc>=0){
                total = total + rc;
            } else {
                break;
            }
        }
        fIn.close();
        String s = new String(b, 0, total, "UTF-8");
        return s;
    }

    /**
     * Replaces f's contents with the UTF-8 bytes of s, creating missing parent directories first.
     */
    public static void writeFile(File f, String s) throws Exception {

        File fParent = f.getParentFile();
        if (!fParent.exists()) {
            fParent.mkdirs();
        }

        byte b[] = s.getBytes("UTF8");
        FileOutputStream fOut = new FileOutputStream(f);
        fOut.write(b, 0, b.length);
        fOut.flush();
        fOut.close();

    }
    public static void writeFile(File f, byte b[]) throws Exception {

        File fParent = f.getParentFile();
        if (!fParent.exists()) {
            fParent.mkdirs();
        }

        FileOutputStream fOut = new FileOutputStream(f);
        fOut.write(b, 0, b.length);
        fOut.flush();
        fOut.close();

    }


    /**
     * Unlike httpput, sends str as-is without base64 or JSON and lets exceptions propagate. On
     * success the connection stays open behind the returned stream; disconnect runs only when no
     * response stream was obtained.
     */
    public static InputStream httpput_get_file(String cmd, String str, String method) throws Exception {

        URL u1 = new URL(cmd);
        HttpURLConnection conn = (HttpURLConnection) u1.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        conn.setConnectTimeout(1000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStream output = conn.getOutputStream();
        InputStream input = null;
        try {
            output.write(str.getBytes("UTF8"));
            input = conn.getInputStream();
        } finally {
            if (output != null) {
                output.close();
            }
            if (input == null) {
                conn.disconnect();
            }
        }
        return input;
    }


    /**
     * Returns the response body stream of a GET to url; connection and error-status exceptions
     * propagate to the caller.
     */
    public static InputStream getInputStreamFromURL(String url) throws Exception {
        URL fileUrl = new URL(url);
        HttpURLConnection urlConn = (HttpURLConnection) fileUrl
                .openConnection();
        urlConn.setConnectTimeout(1000);
        InputStream inputStream = urlConn.getInputStream();


        return inputStream;
    }

}

/*
 * Static helpers for plain HTTP calls: a GET that returns the body, a POST that sends form-encoded
 * parameters and returns the reply, and a HEAD check for a 200 status. Each one sets 10-second
 * connect and read timeouts and a User-Agent header taken from DownloadConstants. Failures are
 * printed and turned into null for get and post, or false for isPageOK, so callers must check for
 * those values. getQuery builds the POST body.
 */
package com.velmedex.download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

class HttpUtil {

    /**
     * Lines are joined with no separator, so a body of "a\nb" comes back as "ab".
     */
    public static String get(String targetURL) {
        BufferedReader input;
        StringBuilder strBuilder;
        try {
            URL url = new URL(targetURL);
            URLConnection urlConnection = url.openConnection();
            // 10 * 1000 ms gives 10 seconds, used the same way for both timeouts in every method
            // here.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setRequestProperty(DownloadConstants.strUser_Agent, DownloadConstants.str_user_agent);
            urlConnection.setRequestProperty(DownloadConstants.strAccept, DownloadConstants.strAsterixSlashAsterix);
            urlConnection.connect();
            // On an HTTP error status, getInputStream throws, and the catch below turns that into
            // null.
            input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), DownloadConstants.strUTF8));
            strBuilder = new StringBuilder();
            String str;
            while ((str = input.readLine()) != null) {
                strBuilder.append(str);
            }
            input.close();
            return strBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike get, each reply line keeps a trailing "\n", so "a\nb" comes back as "a\nb\n".
     */
    public static String post(String targetURL, Map<String, String> params) {
        HttpURLConnection connection;
        BufferedReader reader;
        try {
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestProperty(DownloadConstants.strUser_Agent, DownloadConstants.str_user_agent_post);
            connection.setRequestMethod(DownloadConstants.strPOST);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body must be fully written and the stream closed before the response is read
            // below.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, DownloadConstants.strUTF8));
            // A null map sends an empty body rather than failing.
            if (params != null) {
                writer.write(getQuery(params));
            }
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), DownloadConstants.strUTF8));
            StringBuilder strBuilder = new StringBuilder();

            String str;
            while ((str = reader.readLine()) != null) {
                strBuilder.append(str).append("\n");
            }
            reader.close();
            return strBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false for a null url without any network use, and false for any status other than
     * 200, such as 204 or 404.
     */
    static Boolean isPageOK(String url) {
        boolean result;
        if (url == null) {
            result = false;
        } else {
            try {
                URL target_url = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) target_url.openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setRequestProperty(DownloadConstants.strUser_Agent, DownloadConstants.str_user_agent);
                connection.setRequestProperty(DownloadConstants.strAccept, DownloadConstants.strAsterixSlashAsterix);
                // A HEAD request gets only the status line and headers, so no body is downloaded.
                connection.setRequestMethod(DownloadConstants.strHEAD);
                int response_code = connection.getResponseCode();
                result = (response_code == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }


    /**
     * Pairs follow the map's iteration order, with the pair separator put before every entry
     * except the first. Keys and values are URL-encoded as UTF-8, so a space becomes "+".
     */
    private static String getQuery(Map<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append(DownloadConstants.strAmpercentMark);
            }
            // A null key or value makes URLEncoder.encode throw, which post catches and turns into
            // null.
            result.append(URLEncoder.encode(entry.getKey(), DownloadConstants.strUTF8)).append(DownloadConstants.strEquationMark).append(URLEncoder.encode(entry.getValue(), DownloadConstants.strUTF8));
        }
        return result.toString();
    }

}

/*
 * Performs one HTTPS call to url with the headers set by the caller, and keeps the outcome in
 * fields rather than returning it. Each verb method opens a connection through openConnection and
 * sets the method and a JSON content type. PUT and POST also write a UTF-8 JSON body. readResponse
 * then records the status and, on success, the body. Any exception replaces response with code -1
 * and the exception text. responseBody is only set on success, so after a failure it keeps
 * whatever it held before.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class HttpRequest {

    String url;
    Map<String, String> headers;

    HttpResult response;
    String    responseBody;

    public HttpRequest() {
        // A request never sent holds code -1 with no message.
        response = new HttpResult(-1,null);
    }

    public final void get() {

        HttpsURLConnection connection = null;

        try {

            connection = openConnection();

            // optional default is GET
            connection.setRequestMethod("GET");

            connection.setRequestProperty("Content-Type", "application/json");

            connection.setUseCaches(false);

            readResponse(connection);

        } catch (Exception e) {

            // Failures are not thrown; callers must inspect response, whose text here comes from
            // toString and holds the exception class and its message.
            response = new HttpResult(-1,e.toString());

        } finally {

            if (connection != null) {
                // Runs after failures too; connection is null only when openConnection itself
                // threw.
                connection.disconnect();
            }
        }
    }



    public final void put(JSONObject object) {

        HttpsURLConnection connection = null;

        try {

            connection = openConnection();

            connection.setRequestMethod("PUT");

            connection.setRequestProperty("Content-Type", "application/json");

            connection.setDoOutput(true);

            byte[] postData = object.toString().getBytes("UTF-8");

            // Fixed-length mode needs the byte count, not the character count, so the length comes
            // from the UTF-8 bytes; "é" counts as 2.
            connection.setFixedLengthStreamingMode(postData.length);

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(postData);
            os.flush();
            // The body is fully written and closed before readResponse asks for the status code.
            os.close();

            readResponse(connection);

        } catch (Exception e) {

            response = new HttpResult(-1,e.toString());

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public final void delete()
    {

        HttpsURLConnection connection = null;

        try {

            connection = openConnection();

            connection.setRequestMethod("DELETE");

            connection.setRequestProperty("Content-Type", "application/json");

            connection.setUseCaches(false);

            readResponse(connection);

        } catch (Exception e) {

            response = new HttpResult(-1,e.toString());

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    public final void post(JSONObject object) {

        HttpsURLConnection connection = null;

        try {

            connection = openConnection();

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/json");

            connection.setDoOutput(true);

            byte[] postData = object.toString().getBytes("UTF-8");

            connection.setFixedLengthStreamingMode(postData.length);

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(postData);
            os.flush();
            os.close();

            readResponse(connection);

        } catch (Exception e) {

            response = new HttpResult(-1,e.toString());

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpsURLConnection openConnection() throws IOException {

        // A URL that is not https yields a connection that fails this cast. The verb methods catch
        // the resulting ClassCastException and report code -1.
        HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();

        // Null headers throw here, which the callers also report as code -1.
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        return connection;
    }

    private void readResponse(HttpsURLConnection connection)
    {
        try {

            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            response = new HttpResult(connection.getResponseCode(), connection.getResponseMessage());

            if (response.isSuccess()) {

                // Error responses leave the body unread.
                responseBody = readStream(connection.getInputStream());
            }

        } catch (Exception e) {

            response = new HttpResult(-1,e.toString());

        } finally {

            connection.disconnect();
        }
    }


    /**
     * Lines are appended with no separator, so "a\nb" comes back as "ab", and the stream is
     * decoded with the platform default charset. Read errors are logged, and the text read so far
     * is returned.
     */
    private static String readStream(InputStream is) {

        StringBuffer response = new StringBuffer();

        // Read Server Response
        BufferedReader reader = null;

        try {

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(is));

            String line = reader.readLine();

            // Read Server Response
            while (line != null) {
                // Append server response in string
                response.append(line);
                line = reader.readLine();
            }

        } catch (Exception ex) {
            Log.e("BCClientResource", ex.toString());
        } finally {

            try {
                reader.close();
            } catch (IOException e) {
                Log.e("BCClientResource", e.toString());
            }
        }

        return response.toString();
    }

}

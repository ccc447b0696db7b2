/*
 * Logs a user in by POSTing a form-encoded username and password to the URL passed to execute,
 * then reports the outcome to an AuthTaskResultCallback on the main thread. The constructor builds
 * the request body once. doInBackground sends the body and parses the JSON reply into a
 * ServerResponse, reading from the error stream when the status is not 200; on a 200 it takes the
 * token from a response header. onPostExecute treats a non-empty token as success and anything
 * else as failure. The body and callback are set only when all three constructor arguments are
 * non-null and encoding succeeds.
 */
package com.zalverel.tasks;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalverel.tools.CommonFunctions;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class AuthAsyncTask extends AsyncTask<String, Void, AuthAsyncTask.ServerResponse> {

    /**
     * Form-encoded body from CommonFunctions.getDataString; stays null if any constructor argument
     * is null or encoding throws.
     */
    private String postData;
    private AuthTaskResultCallback resultCallback;

    public AuthAsyncTask(String username, String password, AuthTaskResultCallback resultCallback) {
        if (username != null && password != null && resultCallback != null) {
            HashMap<String, String> dataToSend = new HashMap<>();
            dataToSend.put("username", username);
            dataToSend.put("password", password);
            try {
                postData = CommonFunctions.getDataString(dataToSend);
                this.resultCallback = resultCallback;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson fills these fields by name from the reply JSON, so its message and status keys land
     * here; on a 200 the token field is then overwritten from a header.
     */
    @SuppressWarnings("WeakerAccess")
    public class ServerResponse {
        String message;
        String status;
        String token;

        public ServerResponse(String status, String message) {
            this.status = status;
            this.message = message;
        }

    }

    @Override
    protected ServerResponse doInBackground(String... params) {
        HttpsURLConnection conn = null;
        try {
            // params[0] is the endpoint; a non-https URL makes the cast below throw, which the
            // catch turns into a null result.
            URL url = new URL(params[0]);
            // Wrapped by Firebase Performance so the request is measured; the returned connection
            // is still cast to HttpsURLConnection.
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length()));
            conn.setRequestProperty("charset", "utf-8");
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);

            if (postData != null) {
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();
            }
            BufferedInputStream bis;

            // getResponseCode sends the request and blocks for the status; a non-200 reply is read
            // from the error stream so the server's JSON message still reaches the callback.
            int response = conn.getResponseCode();
            if (response == HttpsURLConnection.HTTP_OK) {
                bis = new BufferedInputStream(conn.getInputStream());
            } else {
                bis = new BufferedInputStream(conn.getErrorStream());
            }

            // The cast requires a JSON object; an array or non-JSON body throws and ends in the
            // catch.
            JsonObject json = (JsonObject) new JsonParser().parse(
                    CommonFunctions.readStream(bis));
            bis.close();
            Gson gson = new Gson();
            ServerResponse serverResponse = gson.fromJson(json, ServerResponse.class);
            if (response == HttpsURLConnection.HTTP_OK) {
                // The token comes only from the x-ml-validation header and only on a 200 reply.
                serverResponse.token = conn.getHeaderField("x-ml-validation");
            }
            return serverResponse;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the return path and the exception path.
            if (conn != null) conn.disconnect();
        }

        // Reached only after an exception; onPostExecute reports it as "Backend fetch failed".
        return null;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        if (result != null) {
            // Success needs a non-empty token; for example, a 401 reply whose JSON has a message
            // but no token field has a null token here, so that message goes to onAuthFailed.
            if (result.token != null && !result.token.isEmpty()) {
                resultCallback.onAuthSuccessful(result.token);
            } else {
                resultCallback.onAuthFailed(result.message);
            }
        } else {
            resultCallback.onAuthFailed("Backend fetch failed");
        }
    }
}

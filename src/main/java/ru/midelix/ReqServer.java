/*
 * Each call builds one POST form from the request type, the server key and an optional "data"
 * field, and adds it to the shared Volley queue. Which request class is used depends on params1: a
 * plain string request whose JSON reply goes through processResp, or a byte request whose body
 * processDBfile writes over the local database file. Both paths report failure with a Toast and a
 * stop Mode. The context and queue are fixed at construction, and both must stay valid until the
 * queued requests finish.
 */
package ru.midelix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Stp;

/**
 * Sends POST requests to the address in Stp.getServer() and reports results as "ru.midelix.from"
 * broadcasts with an int "Mode" extra. Replies to the JSON request types are passed to
 * MidelixService, so the context must be a MidelixService for those types.
 */
@SuppressWarnings("ALL")
class ReqServer {
    /**
     * Also used to find the app data directory in processDBfile, and to show the Toasts.
     */
    private Context context;
    private RequestQueue requestQueue;

    ReqServer(Context context, RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        this.context = context;
    }

    /**
     * No request is sent while the server address or key is empty; each refusal broadcasts Mode
     * 101 and then a code naming which setting is missing. params1 is sent as the "data" field, a
     * JSON object with each value read as JSON text: arrays stay arrays, and values that read as
     * numbers or true/false arrive as JSON numbers or booleans. A value that is not one JSON text
     * goes as a string.
     */
    void reqServer(String type, final Map<String, String> params1) {
        // Final because the anonymous getParams overrides capture it; Volley reads it when the
        // request runs, after this method has returned.
        final Map<String, String> params=new HashMap<>();
        if (Stp.getServer().isEmpty()) {
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.NEED_SERVER));
            return;
        }
        if (Stp.getServerKey().isEmpty()) {
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.NEED_SERVERKEY));
            return;
        }
        // String concatenation turns a null type into the text "null", not an exception.
        params.put("type", "" + type);
        params.put("serverkey", Stp.getServerKey());

        if (params1 != null) {
            try {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, String> entry : params1.entrySet()) {
                    // Example: "5" parses to the number 5 with nothing left, so 5 is stored; "5 x"
                    // parses 5 but more() is still true, so the whole text "5 x" is stored as a
                    // string.
                    JSONTokener value = new JSONTokener(entry.getValue());
                    // A value nextValue cannot read at all, such as an empty string, throws here.
                    // The catch below only prints it, so the request goes out with no "data" field
                    // at all.
                    Object json = value.nextValue();
                    data.put(entry.getKey(), value.more() ? entry.getValue() : json);
                }
                // Reached only if every entry parsed, so "data" is all or nothing.
                params.put("data", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.e("Request", Stp.getServer() + "?" + params.toString());
        // A database file download is answered with raw bytes instead of JSON
        if (params1 != null && params1.containsKey("isdbfile")) {
            // The null passed as the last argument leaves mParams null; the getParams override
            // here returns the form instead.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.POST, Stp.getServer(),
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            processDBfile(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                    Log.e("Response error", error.toString());
                    Toast.makeText(context, "Сервер не доступен", Toast.LENGTH_LONG).show();
                    context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
                }
            }, null) {

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // A 180000 ms (three minute) timeout with zero retries and no backoff, so a slow or
            // failed download is reported once.
            request.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0));
            requestQueue.add(request);
        } else {
            StringRequest request = new StringRequest(Request.Method.POST, Stp.getServer(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("Response", response);
                    try {
                        // A body that is not a JSON object is only printed, and no Mode is
                        // broadcast. A JSONException thrown inside processResp, such as a missing
                        // "count", ends here as well.
                        JSONObject jsonObj = new JSONObject(response);
                        processResp(type, jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Response error", error.toString());
                    Toast.makeText(context, "Сервер не доступен", Toast.LENGTH_LONG).show();
                    context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0));
            requestQueue.add(request);
        }
    }

    /**
     * Order matters: the download goes to Midelix_tmp, its version is read from there, and only
     * then is the DB closed. Closing first keeps an open handle off "Midelix" before it is deleted
     * and replaced by the rename. Delete and rename results are only logged, and Mode 354 is
     * broadcast either way. On IOException the error is shown and Mode 101 is broadcast.
     */
    private void processDBfile(byte[] response) {
        // The temporary file sits in the same databases directory as the live file, which lets
        // renameTo move it in place.
        File file_old = new File(context.getApplicationInfo().dataDir + "/databases/", "Midelix_tmp");
        File bd = new File(context.getApplicationInfo().dataDir + "/databases/", Constant.DB_NAME);
        try {
            // A leftover temp file from an earlier download is removed first, so createNewFile
            // starts from an empty file.
            if (file_old.exists()){
                Log.e("file_old.delete", String.valueOf(file_old.delete()));
            }
            Log.e("createNewFile", String.valueOf(file_old.createNewFile()));
            try (FileOutputStream outputStream = new FileOutputStream(file_old)) {
                outputStream.write(response);
                outputStream.flush();
            }
            Func.setDbVersionFromFile(file_old);
            DB.close();
            Log.e("file_old.delete", String.valueOf(bd.delete()));
            Log.e("file.renameTo", String.valueOf(file_old.renameTo(bd)));
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_APP_RESTART));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
        }
    }

    private void processResp(String type, JSONObject jsonObj) throws JSONException {
        // A reply without "status" is dropped with no broadcast.
        if (!jsonObj.has("status")) return;
        JSONObject data = new JSONObject();
        // A "data" value of "[]" is treated like no data. Any other value is read as text and
        // parsed again as an object, so the branches below read from an empty object when "data"
        // is missing.
        if (jsonObj.has("data") && !jsonObj.getString("data").equals("[]")) {
            data = new JSONObject(jsonObj.getString("data"));
        }
        // An error reply shows the server's "text" field, and no type branch below runs.
        if (jsonObj.getString("status").equals("error")) {
            Toast.makeText(context, jsonObj.getString("text"), Toast.LENGTH_LONG).show();
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
            return;
        }
        // Any type not listed here gets no broadcast after a success reply.
        switch (type) {
            case "checknewtransportnumber":
                ((MidelixService) context).updateTransportNumber(data);
                break;
            case "getsprv":
                ((MidelixService) context).loadSprv(data);
                break;
            case "upload":
                ((MidelixService) context).updateToken(data);
                context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
                break;
            case "checknewdownload":
                Log.e("!", data.toString());
                // getInt throws if "count" is missing, and the exception ends up in the listener's
                // catch.
                if (data.getInt("count") == 0) {
                    context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_NO_NEW_DATA));
                } else {
                    Stp.setNewDataText(data.getString("text"));
                    context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_NEW_DATA));
                }
                break;
        }
    }

    /**
     * Delivers the raw response body as one byte array, with the reply headers saved in
     * responseHeaders.
     */
    private class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;
        Map<String, String> responseHeaders;


        InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, HashMap<String, String> params) {
            super(method, mUrl, errorListener);
            // Turned off so each download goes to the server instead of a cached copy.
            setShouldCache(false);
            mListener = listener;
            mParams = params;
        }


        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }


        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            responseHeaders = response.headers;
            // The whole body is held in memory before processDBfile writes it.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}

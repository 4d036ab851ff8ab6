/*
 * Sends an email-settings command to the app server as a form POST and turns the reply into local
 * database changes and dialogs. HttpsSend stores the command and addresses in fields and starts a
 * background task. On the task's background thread, Postdata sets message to the HTTP status code
 * and msg to text from the JSON body. It returns 0 on any request error, 1 after a completed
 * request, or 2 if reading the body fails. onPostExecute then branches on that code and on cmd,
 * reading the same fields, and shows dialogs through a cast of the context to Activity, so the
 * context must be one.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpsEmail {

    static boolean change=false;
    String email, oldEmail, email_switch;
    HttpResponse response;
    static String bat;
    static String[][] histArray;
    Context context;
    String message, msg,cmd;
    final int HistoryRecordsCount=10;

    public HttpsEmail(Context c) {
        this.context = c;
    }

    /**
     * Each call starts a new task that reads these fields while running and when done, so a second
     * call on the same instance before the first finishes replaces the values the first one uses.
     */
    public void HttpsSend(String cmd,String email, String oldEmail, String email_switch) {

        this.email=email;
        this.oldEmail=oldEmail;
        this.email_switch=email_switch;
        this.cmd=cmd;
        new MyAsyncTask().execute();
    }

    /**
     * The task's String params are ignored and its Double result only carries Postdata's 0, 1 or
     * 2; no progress is published.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        @Override
        protected Double doInBackground(String... params) {

            double res = Postdata();
            return res;

        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            // Result 2 matches neither branch, so a reply whose body could not be read shows
            // nothing.
            if (result == 1) {
                //INSERT EMAIL INTO DATABASE
                if(cmd.equals("emailNotification")) {
                if (message.equals("200")) {

                    MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    Cursor c = db.query("Email", new String[]{"email"}, null, null, null, null, null);
                    c.moveToFirst();


                    // Exactly one stored row is treated as an edit, so the row whose email equals
                    // oldEmail is rewritten; zero or several rows lead to an insert. email_switch
                    // "1" is stored as "true", anything else as "false".
                    if (c.getCount() == 1) {
                        ContentValues val = new ContentValues();
                        val.put("email", email);
                        if (email_switch.equals("1")) val.put("email_mess", "true");
                        else val.put("email_mess", "false");
                        db.update("Email", val, "email=?", new String[]{oldEmail});
                    } else {
                        ContentValues val = new ContentValues();
                        val.put("email", email);
                        if (email_switch.equals("1")) val.put("email_mess", "true");
                        else val.put("email_mess", "false");
                        db.insert("Email", null, val);
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Info");
                    builder.setMessage("Check your email for confirmation");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, MainActivity.class));
                        }
                    });

                    final AlertDialog alert = builder.create();
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert.show();
                        }
                    });

                    c.close();
                    db.close();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Info");
                    builder.setMessage(msg);
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
                    final AlertDialog alert = builder.create();
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert.show();
                        }
                    });


                }
                }
                // For emailDeleteReset only a 200 reply is reported, and Ok then opens
                // EmailMainActivity; other statuses show nothing.
                if(cmd.equals("emailDeleteReset")) {
                    if (message.equals("200")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Info");
                        builder.setMessage("Check your email for confirmation");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                context.startActivity(new Intent(context, EmailMainActivity.class));


                            }
                        });
                        final AlertDialog alert = builder.create();
                        Activity a = (Activity) context;
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alert.show();
                            }
                        });
                    }
                }
            }
            // Code 0 comes from any exception while building or executing the request, not only
            // from timeouts.
            if(result==0) {
                //ERROR: NOT CONNECTED TO SERVER
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("Connection to server is not available. \nCheck your internet connection");
                builder.setPositiveButton("Close", null);
                final AlertDialog alert = builder.create();
                Activity a = (Activity) context;
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert.show();
                    }
                });
            }

        }
    }

    private int Postdata() {
        int res=2;
        try {

            // Host names are checked with the browser-compatible verifier; the factory passed in
            // sends the TLS work to the platform default.
            SSLSocketFactory sslFactory = new SimpleSSLSocketFactory(null);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Connecting and waiting for data each give up after 4.5 seconds, which ends in the
            // timeout exceptions caught below and a result of 0.
            HttpConnectionParams.setConnectionTimeout(params, 4500);
            HttpConnectionParams.setSoTimeout(params, 4500);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sslFactory, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
            HttpClient client = new DefaultHttpClient(ccm, params);


            // The target can be overridden through the email.url system property.
            HttpPost httppost = new HttpPost(System.getProperty("email.url",
                    "https://app-server.example/application/application.php"));
            // Five fields are sent, URL-encoded, with udid taken from Installation.id(context).
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("cmd", cmd));
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("oldEmail", oldEmail));
            nameValuePairs.add(new BasicNameValuePair("udid", Installation.id(context)));
            nameValuePairs.add(new BasicNameValuePair("emailSwitch", email_switch));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = client.execute(httppost);

            // Stays 1 unless reading the body below fails, which resets it to 2.
            res=1;


        } catch (ConnectTimeoutException e) {
            Log.e("Timeout Exception: ", e.toString());
            return 0;
        } catch (SocketTimeoutException e1) {
            Log.e("Timeout Exception: ", e1.toString());
            return 0;
        } catch(Exception e) {
            Log.e("ERROR", "ERROR IN CODE: " + e.toString());
            return 0;
        }
        // Reached only after execute returned, so response is set here.
        message = String.valueOf(response.getStatusLine().getStatusCode());
        //PARSING JSON FROM RESPONSE
        try {
        if(message.equals( "200")){

            // On a 200 reply the body is read only for checkEmail; other commands leave msg as it
            // was.
            if(cmd.equals("checkEmail")) {
                InputStream inputStream = response.getEntity().getContent();
                // Lines are joined back with "\n" before JSON parsing; the 8 is the reader's
                // buffer size in chars.
                BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder builder = new StringBuilder();

                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line + "\n");
                }

                String result = builder.toString();
                JSONObject jObject = new JSONObject(result);
                msg = jObject.getString("Email");

                // On noEmail every local Email row is deleted and the email screen is cleared; the
                // screen call is posted to the UI thread because Postdata runs on the task's
                // background thread.
                if (msg.equals("noEmail")) {
                    MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    db.delete("Email", null, null);
                    db.close();
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EmailMainActivity.cleanWhenEmailNotInDb();
                        }
                    });
                }

            }
        }else  {  //PARSING JSON FROM RESPONSE
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder builder = new StringBuilder();

            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line + "\n");
            }

            String result = builder.toString();
            JSONObject jObject = new JSONObject(result);
            msg = jObject.getString("msg");
        }
        } catch (Exception e) {
            Log.e("ERROR", "ERROR IN CODE: " + e.toString());
            res = 2;
        }
        return res;
    }

    /**
     * Socket factory for the https scheme that hands socket creation to the platform's default TLS
     * factory.
     */
    public class SimpleSSLSocketFactory extends SSLSocketFactory {
        // Platform default TLS factory, which validates server certificates
        private javax.net.ssl.SSLSocketFactory sslFactory = HttpsURLConnection
                .getDefaultSSLSocketFactory();

        public SimpleSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The truststore argument is ignored; null goes to the parent constructor.
            super((KeyStore) null);
        }
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket for the given host and port, closing the
            // underlying socket with it when autoClose is true.
            return sslFactory.createSocket(socket, host, port, autoClose);
        }
        @Override
        public Socket createSocket() throws IOException {
            return sslFactory.createSocket();
        }
    }
}

/*
 * Syncs home sensors and relays with one cloud endpoint. Each public send method stores its
 * arguments in fields and starts a background task, which posts them as a URL-encoded form over
 * HTTPS. The server chooses its action from the cmd value. On a 200 reply the background step
 * parses the JSON body according to cmd. It writes the result either into the content provider
 * tables (sensor rows, input settings, thermometer settings) or into static fields that the
 * history, graph and settings fragments read. The UI-thread step then feeds those results to the
 * fragments, undoes locally changed probe flags after a failed update, and shows an error dialog
 * when no reply arrived.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Https {
    /**
     * Read from the cloud.url system property when it is set, otherwise the built-in default;
     * every request in Postdata is posted to this single address.
     */
    private final String CLOUD_ADD = System.getProperty("cloud.url", "https://cloud.device-portal.example/application/application.php");
    /**
     * Filled only while a getReleValues reply is parsed, and read back by onPostExecute of the
     * same task, so they stay zero until such a reply is parsed on this instance.
     */
    private int modeSwitch,modeSwitch2,first_rele_state,second_rele_state,keepStatus,reconnectNot;
    /**
     * Set by Postdata when a request completes, and read right after the try block for the status
     * code and the body.
     */
    HttpResponse response;
    /**
     * Replaced on every history fetch; being static, it is the one adapter that both history list
     * views receive.
     */
    static HistoryListAdapter ad;
    Context context;
    /**
     * Request parameters: each send method sets only those its command needs, the rest keep null
     * or whatever an earlier call on this instance left, and Postdata posts them as they stand.
     * stateFirst and type are instead filled from a join reply.
     */
    String serold,email,cmd,tok,id, timeInt,ser,lab,message,secondProbe,thirdProbe,fourthProbe,secondName,thirdName,fourthName,type,stateFirst,emailNotification,changedInputType;
    /**
     * Graph values for probe 1 and probe 2, rebuilt by a getdataGraph reply; static, so they keep
     * the last series until the next reply replaces them.
     */
    static double graphValuesArrayProbe1[],graphValuesArrayProbe2[];
    /**
     * Used in both directions: the limit, switch, frequency and unit values are posted by
     * setDevice and setRele and overwritten by a getDeviceValues reply, so a send posts whatever
     * the last writer, on any instance, left there. bat and histArray come from the history reply.
     */
    static String dateTimesProbe1[],dateTimesProbe2[],histArray[][],bat,switch1,switch2,switch3,switch4,hiLimProbe1,loLimProbe1,hiLimProbe2,loLimProbe2,frequency,device,unitTemp;
    final int HistoryRecordsCount=10;
    /**
     * Set in onPostExecute of a history fetch; histArray is static and never set back to null
     * here, so once one history was parsed this stays true on later fetches.
     */
    static boolean change=false;
    /**
     * History rows for the list adapter; a new list is created each time a history reply is
     * parsed.
     */
    static List<HistoryPost> histList;
    /**
     * Graph x positions in milliseconds, shifted by the local zone offset as in the parsing loop,
     * parallel by index to the value and label arrays of the same probe.
     */
    static long graphXValues1[],graphXValues2[];

    /**
     * Wherever a dialog is shown, onPostExecute casts this Context to an Activity, so callers
     * needing dialogs must pass one.
     */
    public Https(Context c) {
        context = c;
    }
    /**
     * inputNum becomes changedInputType, which lets onPostExecute restore the stored probe flag
     * when an update or updateInputs request gets no reply; the other constructors leave it null
     * and skip that restore.
     */
    public Https(Context c, String inputNum) {
        context = c;
        changedInputType=inputNum;
    }
    /**
     * device is a static field, so this also changes the value every other instance sees.
     */
    public Https(String dev, Context c) {
          context = c;
          device=dev;
    }
    //cmd,id,ser,lab,tok,serold,email,secondProbe,secondName
    public void HttpsSend(String cm, String i, String se, String l, String t, String seo, String e,String sB,String sN) {
        // Returns before anything is sent, and results appear only through the stores and
        // fragments updated later. A second call on the same instance before the first task reads
        // its fields would overwrite them, so one instance should carry one request at a time.
        tok=t;
        id=i;
        cmd=cm;
        ser=se;
        lab=l;
        serold=seo;
        email=e;
        secondName=sN;
        secondProbe=sB;
        new MyAsyncTask().execute();
    }
    //cmd,ser,secondProbe,switch1,switch2,keepStatus,reconnectNot,id
    public void HttpsSendSetRele(String command, String serial, String secP, String tim1, String tim2, String keepStatus, String reconnectNot, String idn) {
        // The String parameters keepStatus and reconnectNot hide the int fields of the same names
        // and are posted as switch3 and switch4. With cmd setRele, Postdata takes the
        // setDevice/setRele branch, so the static limit, frequency and unit fields are posted too,
        // carrying their last values.
        cmd=command;
        ser=serial;
        secondProbe=secP;
        switch1=tim1;
        switch2=tim2;
        switch3=keepStatus;
        switch4=reconnectNot;
        id=idn;
        new MyAsyncTask().execute();
    }
    //cmd,ser,secondProbe,interval,id
    public void HttpsSend(String cm, String se,String SP,String i,String id_main) {
        // timeInt is posted only by commands outside the setDevice/setRele branch; with cmd
        // getdataGraph, secondProbe must not be null because the reply branch calls equals on it.
        cmd=cm;
        ser=se;
        timeInt=i;
        secondProbe=SP;
        id=id_main;
        new MyAsyncTask().execute();
    }
    //cmd,se,id_main,emailn
    public void HttpsSendEm(String cm, String se,String id_main,String em) {
        // emailNotification is posted with every command, but only updateEmailNotif uses it
        // locally: a reply stores "true" for "1" and "false" for any other value.
        cmd=cm;
        ser=se;
        id=id_main;
        emailNotification=em;
        new MyAsyncTask().execute();
    }

    /**
     * Carries names and on/off flags for the second to fourth inputs. With cmd updateInputs, any
     * input whose name is non-null must also have a non-null flag, since Postdata calls equals on
     * it.
     */
    public void HttpsInputs(String cm, String i, String se, String l, String t, String seo, String sB,String sN,String thB, String thN, String fB, String fN) {
        tok=t;
        id=i;
        cmd=cm;
        ser=se;
        lab=l;
        serold=seo;
        secondName=sN;
        secondProbe=sB;
        thirdName=thN;
        thirdProbe=thB;
        fourthName=fN;
        fourthProbe=fB;
        new MyAsyncTask().execute();
    }
    public void HttpsSendThermSettings(String cm, String se,String id,String SP,String highLimit1, String lowLimit1 , String highLimit2, String lowLimt2, String mS1, String mS2, String mS3, String mS4, String fr,String u) {
        // this.id is needed because the parameter id hides the field. Limits, switch modes,
        // frequency and unit go into static fields, which a setDevice request then posts from the
        // switch/limit branch of Postdata.
        this.id=id;
        cmd=cm;
        ser=se;
        hiLimProbe1=highLimit1;
        loLimProbe1=lowLimit1;
        hiLimProbe2=highLimit2;
        loLimProbe2=lowLimt2;
        switch1=mS1;
        switch2=mS2;
        switch3=mS3;
        switch4=mS4;
        frequency=fr;
        unitTemp=u;
        secondProbe=SP;
        new MyAsyncTask().execute();
    }
    //Employ TLS control for communication
    private int Postdata() {
        //Http Communication
        try {
            // Returns 1 when a 200 reply was fully handled, 2 when a 200 reply came but reading or
            // applying it threw, and 0 on a network failure or any other status; onPostExecute
            // treats every non-zero value as a reply. A fresh socket factory, connection manager
            // and client are built for each request.
            SSLSocketFactory sf = new SimpleSSLSocketFactory(null);
            // Browser-compatible matching lets a wildcard certificate name cover subdomains at any
            // depth, unlike strict matching.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // A connect attempt gives up after 6 s with ConnectTimeoutException, and a silent
            // socket after 10 s with SocketTimeoutException; both return 0 below.
            HttpConnectionParams.setConnectionTimeout(params, 6000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            SchemeRegistry registry = new SchemeRegistry();
            // Both schemes are registered so either form of address given through cloud.url can be
            // served; https goes through sf on port 443.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            DefaultHttpClient client = new DefaultHttpClient(ccm, params);

            HttpPost httppost = new HttpPost(CLOUD_ADD);
            // 8 is only the starting capacity: nine pairs are always added, then 8 more in the
            // first branch below (17) or 10 in the second (19).
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("cmd", cmd));
            nameValuePairs.add(new BasicNameValuePair("name", lab));
            nameValuePairs.add(new BasicNameValuePair("serial_number", ser));
            nameValuePairs.add(new BasicNameValuePair("serial_number_old", serold));
            nameValuePairs.add(new BasicNameValuePair("token", tok));
            nameValuePairs.add(new BasicNameValuePair("udid", id));
            nameValuePairs.add(new BasicNameValuePair("emailNotifications", emailNotification));

            nameValuePairs.add(new BasicNameValuePair("system", "android"));
            nameValuePairs.add(new BasicNameValuePair("secondProbe", secondProbe));
            // setDevice and setRele send switch modes, limits, frequency and unit; every other
            // command sends email, the extra input flags and names, and the interval. In this
            // branch the key switch2 carries the secondProbe value, while the other branch sends
            // the static switch2 field under the same key.
            if(!(cmd.equals("setDevice") || cmd.equals("setRele") )) {
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("switch2", secondProbe));
                nameValuePairs.add(new BasicNameValuePair("name2", secondName));
                nameValuePairs.add(new BasicNameValuePair("switch3", thirdProbe));
                nameValuePairs.add(new BasicNameValuePair("name3", thirdName));
                nameValuePairs.add(new BasicNameValuePair("switch4", fourthProbe));
                nameValuePairs.add(new BasicNameValuePair("name4", fourthName));
                nameValuePairs.add(new BasicNameValuePair("interval", timeInt));
            }
            else {
                nameValuePairs.add(new BasicNameValuePair("switch1", switch1));
                nameValuePairs.add(new BasicNameValuePair("switch2", switch2));
                nameValuePairs.add(new BasicNameValuePair("switch3", switch3));
                nameValuePairs.add(new BasicNameValuePair("switch4", switch4));

                nameValuePairs.add(new BasicNameValuePair("HILimitValue", hiLimProbe1));
                nameValuePairs.add(new BasicNameValuePair("LOLimitValue", loLimProbe1));
                nameValuePairs.add(new BasicNameValuePair("HI2LimitValue", hiLimProbe2));
                nameValuePairs.add(new BasicNameValuePair("LO2LimitValue", loLimProbe2));

                nameValuePairs.add(new BasicNameValuePair("frequency", frequency));
                nameValuePairs.add(new BasicNameValuePair("valueUnit", unitTemp));

            }



            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Blocks this background thread until the status line and headers arrive; the body is
            // read later, only in the branch for the command.
            response = client.execute(httppost);

        } catch (ConnectTimeoutException e) {
            // Every failure before a response, from socket factory setup to unknown host, returns
            // 0, and onPostExecute then shows the connection error dialog.
            Log.e("Timeout Exception: cmd ", e.toString());
            return 0;
        } catch (SocketTimeoutException e) {
            Log.e("Timeout Exception: cmd ", e.toString());
            return 0;
        } catch (Exception e) {
            Log.e("ERROR", "ERROR IN CODE: cmd" + e.toString());
            return 0;
        }

        //One Option of a responce
        message = String.valueOf(response.getStatusLine().getStatusCode());

        if (message.equals("200")) {
            try {
                // n is FragmentSensorList.selectedId read on this background thread when the reply
                // arrives, so the row written is whichever sensor is selected at that moment.
                if (cmd.equals("update") || cmd.equals("updateInputs")) {
                    ContentValues values = new ContentValues();
                    values.put("title", lab);
                    // Serials are stored upper-case, e.g. ab12 becomes AB12, matching how join
                    // stores them.
                    values.put("serial", ser.toUpperCase());
                    values.put("sec_title", secondName);
                    long n=FragmentSensorList.selectedId;

                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    // Reads the whole body, adding a newline after each line, so the JSON parser
                    // gets the text with only its line endings normalised.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String result = sb.toString();

                    // The body is parsed only when the second probe is on; Value2 is stored for
                    // update but not for updateInputs.
                    if (secondProbe!=null && secondProbe.equals("1")) {
                        JSONObject jArray = new JSONObject(result);
                        values.put("sec_state", jArray.getString("Status2"));
                        if(cmd.equals("update"))
                        values.put("sec_value", jArray.getString("Value2"));
                    }
                    // The where clause is built by concatenation, so n must be a plain number, as
                    // the long read above is.
                    context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "_id=" + n, null);
                    // Cleared so the input-settings updates below do not resend the sensor-row
                    // columns.
                    values.clear();
                    if(cmd.equals("updateInputs")) {
                        // A null name skips the input. Otherwise the title is always written and
                        // the state is taken from Status3 only when the input is on.
                        if (thirdName!=null) {
                            if(thirdProbe.equals("1")) {
                                JSONObject jArray = new JSONObject(result);
                                values.put("third_state", jArray.getString("Status3"));
                            }
                            values.put("third_title", thirdName);
                            context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, values, "sensor_id=" + n, null);
                        }
                        // values is not cleared after the third input, so when both names are set
                        // this update also carries the third input's columns next to the fourth's.
                        if(fourthName!=null) {
                            if(fourthProbe.equals("1")) {
                                JSONObject jArray = new JSONObject(result);
                                values.put("four_state", jArray.getString("Status4"));
                            }
                            values.put("four_title", fourthName);
                            context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, values, "sensor_id=" + n, null);

                        }

                    }
                }
                    else
                    {
                        // Every relay value arrives as a JSON string and is turned into an int; a
                        // missing key or non-numeric text throws, and the method returns 2 with
                        // the fields only partly updated.
                        if (cmd.equals("getReleValues")) {

                            InputStream inputStream = response.getEntity().getContent();
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(inputStream, "UTF-8"), 8);
                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            String result = sb.toString();

                            JSONObject jArray = new JSONObject(result);
                            first_rele_state = Integer.parseInt(jArray.getString("Status"));
                            second_rele_state = Integer.parseInt(jArray.getString("Status2"));
                            modeSwitch = Integer.parseInt(jArray.getString("ModeSwitch"));
                            modeSwitch2 = Integer.parseInt(jArray.getString("ModeSwitch2"));
                            keepStatus = Integer.parseInt(jArray.getString("KeepStatus"));
                            reconnectNot = Integer.parseInt(jArray.getString("ReconnectNotification"));
                        }
                        else {
                            if (cmd.equals("delete")) {
                                // Deletes by FragmentSensorList.index, not by selectedId, and
                                // reads no body.
                                context.getContentResolver().delete(MyContentProvider.CONTENT_URI_WLDS, "_id = " + FragmentSensorList.index, null);
                            } else {
                                // Both history commands share one parser. Each entry carries
                                // DateTime, Name, Number and Value, and decimal commas become
                                // points, e.g. 21,5 becomes 21.5.
                                if (cmd.equals("getdata") || cmd.equals("getdataInputs")) {
                                    String result;
                                    InputStream inputStream = response.getEntity().getContent();
                                    BufferedReader bufferedReader = new BufferedReader(
                                            new InputStreamReader(inputStream, "UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();

                                    String line;
                                    while ((line = bufferedReader.readLine()) != null) {
                                        sb.append(line + "\n");
                                    }
                                    result = sb.toString();
                                    JSONObject jObject = new JSONObject(result);
                                    JSONArray array = jObject.getJSONArray("history");
                                    // Four columns per entry: time, name, number, value; column 0
                                    // is replaced by a display string in the loop below.
                                    histArray = new String[array.length()][4];
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject mainObject = array.getJSONObject(i);
                                        histArray[i][0] = mainObject.getString("DateTime");
                                        histArray[i][1] = mainObject.getString("Name");
                                        histArray[i][2] = mainObject.getString("Number");
                                        histArray[i][3] = mainObject.getString("Value").replace(",", ".");
                                    }
                                    bat = jObject.getString("battery");

                                    TimeZone timezoneInstance = TimeZone.getDefault();
                                    // If a later entry fails to parse, histList holds only the
                                    // entries before it and the method returns 2, which
                                    // onPostExecute does not treat as a failure.
                                    HistoryListAdapter.newHistoryValues = true;
                                    histList = new ArrayList();
                                    for (int i = 0; i < array.length(); i++) {
                                        String dtStart = histArray[i][0];
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The server text is parsed in the device's zone and then
                                        // moved forward by that zone's offset at the instant, so
                                        // it is read as UTC. In a zone two hours ahead, 12:00:00
                                        // becomes 14:00; getOffset includes daylight saving for
                                        // that instant.
                                        Date date = format.parse(dtStart);
                                        //Millis from 1970 yr for any time
                                        long offset = date.getTime();
//to get the correct dst time
                                        int delta = timezoneInstance.getOffset(offset);
                                        date.setTime(offset + delta);
                                        // Uses the locale's default date and time style for the
                                        // list display.
                                        histArray[i][0] = SimpleDateFormat.getDateTimeInstance().format(date);

                                        // HistoryPost takes name, formatted time, number and
                                        // value, in that order.
                                        histList.add(new HistoryPost(histArray[i][1], histArray[i][0], histArray[i][2], histArray[i][3]));

                                    }

                                } else {
                                    if (cmd.equals("getdataGraph")) {
                                        String result;
                                        InputStream inputStream = response.getEntity().getContent();
                                        BufferedReader bufferedReader = new BufferedReader(
                                                new InputStreamReader(inputStream, "UTF-8"), 8);
                                        StringBuilder sb = new StringBuilder();

                                        String line;
                                        while ((line = bufferedReader.readLine()) != null) {
                                            sb.append(line + "\n");
                                        }
                                        result = sb.toString();

                                        JSONObject jObject = new JSONObject(result);
                                        // The time and value arrays are walked together by index
                                        // up to the time array's length, so a shorter value array
                                        // throws and the method returns 2.
                                        JSONArray jDatetimeServerProbe1 = jObject.getJSONArray("DateTimeServer");
                                        JSONArray jValuesProbe1 = jObject.getJSONArray("Value1Server");
                                        dateTimesProbe1 = new String[jDatetimeServerProbe1.length()];
                                        graphXValues1 = new long[jDatetimeServerProbe1.length()];
                                        graphValuesArrayProbe1 = new double[jDatetimeServerProbe1.length()];
                                        for (int i = 0; i < jDatetimeServerProbe1.length(); i++) {
                                            dateTimesProbe1[i] = jDatetimeServerProbe1.getString(i);
                                            graphValuesArrayProbe1[i] = Double.parseDouble(jValuesProbe1.getString(i).replace(",", "."));
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // Labels keep only month-day and hours:minutes of the
                                            // shifted time, dropping year and seconds.
                                            SimpleDateFormat formatNew = new SimpleDateFormat("MM-dd HH:mm");
                                            TimeZone timezoneInstance = TimeZone.getDefault();
                                            String dtStart = dateTimesProbe1[i];
                                            Date date = format.parse(dtStart);
                                            //Millis from 1970 yr for any time
                                            long offset = date.getTime();
//to get the correct dst time
                                            int delta = timezoneInstance.getOffset(offset);
                                            date.setTime(offset + delta);
                                            dateTimesProbe1[i] = formatNew.format(date);
                                            // The x value is the shifted millisecond count, so it
                                            // lines up with the label rather than with true epoch
                                            // time.
                                            graphXValues1[i]=date.getTime();
                                        }
                                        // When secondProbe is not "1", the probe 2 arrays keep the
                                        // previous graph reply's values and are still handed to
                                        // the graph in onPostExecute.
                                        if (secondProbe.equals("1")) {
                                            JSONArray jDateTimeServerProbe2 = jObject.getJSONArray("DateTimeServer2");
                                            JSONArray jValuesProbe2 = jObject.getJSONArray("Value2Server");
                                            graphXValues2= new long[jDateTimeServerProbe2.length()];
                                            dateTimesProbe2 = new String[jDateTimeServerProbe2.length()];
                                            graphValuesArrayProbe2 = new double[jDateTimeServerProbe2.length()];
                                            for (int i = 0; i < jDateTimeServerProbe2.length(); i++) {
                                                dateTimesProbe2[i] = jDateTimeServerProbe2.getString(i);
                                                graphValuesArrayProbe2[i] = Double.parseDouble(jValuesProbe2.getString(i).replace(",", "."));
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                SimpleDateFormat formatNew = new SimpleDateFormat("MM-dd HH:mm");
                                                TimeZone timezoneInstance = TimeZone.getDefault();
                                                String dtStart = dateTimesProbe2[i];
                                                Date date = format.parse(dtStart);
                                                //Millis from 1970 yr for any time
                                                long offset = date.getTime();
                                                //to get the correct dst time
                                                int delta = timezoneInstance.getOffset(offset);
                                                date.setTime(offset + delta);
                                                dateTimesProbe2[i] = formatNew.format(date);
                                                graphXValues2[i]=date.getTime();

                                            }
                                        }
                                    } else {
                                        if (cmd.equals("updatedevice")) {
                                            String result;
                                            HttpEntity entity = response.getEntity();

                                            InputStream inputStream = entity.getContent();
                                            BufferedReader bufferedReader = new BufferedReader(
                                                    new InputStreamReader(inputStream, "UTF-8"), 8);
                                            StringBuilder sb = new StringBuilder();

                                            String line;
                                            while ((line = bufferedReader.readLine()) != null) {
                                                sb.append(line + "\n");
                                            }
                                            result = sb.toString();
                                            JSONObject jObject = new JSONObject(result);

                                            // Each status entry describes one probe of one device,
                                            // identified by its serial and a probe number from 1
                                            // to 4.
                                            JSONArray jArray = jObject.getJSONArray("status");
                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject mainObject = jArray.getJSONObject(i);
                                                String serialFromCloud = mainObject.getString("SerialNumber");
                                                String batFromcloud = mainObject.getString("Battery");
                                                String valueFromCloud = mainObject.getString("Value").replace(",", ".");
                                                String stateFromCloud = mainObject.getString("Status");
                                                String typeIDFromCloud = mainObject.getString("TypeID");
                                                String numberProbe = mainObject.getString("Number");
                                                // The local _id is looked up for every entry. A
                                                // serial with no local row leaves the cursor empty,
                                                // so getInt throws, the remaining entries are
                                                // skipped, and the result is 2.
                                                MyDatabaseHelper helper = new MyDatabaseHelper(context);
                                                SQLiteDatabase db = helper.getReadableDatabase();
                                                Cursor c = db.query("SensorsMain", new String[]{"_id"}, "serial= ?", new String[]{serialFromCloud}, null, null, null);
                                                c.moveToFirst();
                                                int sensor_Id = c.getInt(c.getColumnIndex("_id"));
                                                c.close();
                                                db.close();
                                                ContentValues values = new ContentValues();
                                                // type is set for every probe number, and a state of
                                                // NOT CONFIGURED is never stored.
                                                values.put("type", typeIDFromCloud);
                                                // Probe 1 updates state, battery and, for
                                                // thermometers, value in the sensor row. It also
                                                // inserts a digital-input or thermometer settings
                                                // row keyed by the local _id.
                                                if (numberProbe.equals("1")) {
                                                    if (!stateFromCloud.equals("NOT CONFIGURED")) {
                                                        values.put("state", stateFromCloud);
                                                        if (typeIDFromCloud.equals(DeviceType.DigitalInputs)) {
                                                            ContentValues val2 = new ContentValues();
                                                            val2.put("sensor_id", sensor_Id);
                                                            context.getContentResolver().insert(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val2);
                                                        }
                                                        if (typeIDFromCloud.equals(DeviceType.Thermometer)) {
                                                            values.put("value", valueFromCloud);
                                                            ContentValues valThermSet = new ContentValues();
                                                            valThermSet.put("sensor_id", sensor_Id);
                                                            context.getContentResolver().insert(MyContentProvider.CONTENT_URI_THERM_SETTINGS, valThermSet);
                                                        }
                                                    }
                                                    values.put("battery", batFromcloud);
                                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "serial=?", new String[]{serialFromCloud});
                                                } else {
                                                    // Probe 2 goes into the sec_ columns of the same
                                                    // sensor row, matched by serial.
                                                    if (numberProbe.equals("2")) {
                                                        if (!stateFromCloud.equals("NOT CONFIGURED")) {
                                                            values.put("sec_state", stateFromCloud);
                                                            values.put("sec_value", valueFromCloud);
                                                        }
                                                        context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "serial=?", new String[]{serialFromCloud});

                                                    } else {
                                                        // Probes 3 and 4 update the input-settings row by
                                                        // local _id. When the probe is configured, values is
                                                        // first cleared so only its state is written.
                                                        if (numberProbe.equals("3")) {
                                                            if (!stateFromCloud.equals("NOT CONFIGURED")) {
                                                                values.clear();
                                                                values.put("third_state", stateFromCloud);
                                                            }
                                                            context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, values, "sensor_id=?", new String[]{String.valueOf(sensor_Id)});
                                                        } else {
                                                            if (numberProbe.equals("4")) {
                                                                if (!stateFromCloud.equals("NOT CONFIGURED")) {
                                                                    values.clear();
                                                                    values.put("four_state", stateFromCloud);
                                                                }
                                                                context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, values, "sensor_id=?", new String[]{String.valueOf(sensor_Id)});
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        } else {
                                            if (cmd.equals("join")) {
                                                String result;
                                                InputStream inputStream = response.getEntity().getContent();
                                                BufferedReader bufferedReader = new BufferedReader(
                                                        new InputStreamReader(inputStream, "UTF-8"), 8);
                                                StringBuilder sb = new StringBuilder();

                                                String line;
                                                while ((line = bufferedReader.readLine()) != null) {
                                                    sb.append(line + "\n");
                                                }
                                                result = sb.toString();
                                                JSONObject jArray = new JSONObject(result);
                                                // The reply's Name is stored as the first probe's
                                                // state.
                                                stateFirst = jArray.getString("Name");
                                                type = jArray.getString("TypeID");
                                                String value = jArray.getString("Value").replace(",", ".");
                                                String batFromnCloud = jArray.getString("Battery");
                                                ContentValues values = new ContentValues();
                                                values.put("title", lab);
                                                values.put("serial", ser.toUpperCase());
                                                values.put("state", stateFirst);
                                                // A newly joined device starts with its second probe
                                                // marked off.
                                                values.put("sec_probe", "false");
                                                values.put("type", type);
                                                values.put("battery", batFromnCloud);
                                                // A value is stored only for thermometers.
                                                if (type.equals(DeviceType.Thermometer)) {
                                                    values.put("value", value);
                                                }

                                                // The new row's _id is parsed from the URI the
                                                // provider returns and keys the settings rows below;
                                                // this local id hides the udid field.
                                                long id = ContentUris.parseId(context.getContentResolver().insert(MyContentProvider.CONTENT_URI_WLDS, values));
                                                values.clear();
                                                if (type.equals(DeviceType.DigitalInputs)) {
                                                    // Digital inputs start with their third and fourth
                                                    // inputs off.
                                                    values.put("third_probe", "false");
                                                    values.put("four_probe", "false");
                                                    values.put("sensor_id", id);

                                                    context.getContentResolver().insert(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, values);
                                                }
                                                if (type.equals(DeviceType.Thermometer)) {
                                                    ContentValues valThermSet = new ContentValues();
                                                    valThermSet.put("sensor_id", id);
                                                    context.getContentResolver().insert(MyContentProvider.CONTENT_URI_THERM_SETTINGS, valThermSet);
                                                }

                                            } else {
                                                if (cmd.equals("getDeviceValues")) {
                                                    String result;
                                                    InputStream inputStream = response.getEntity().getContent();
                                                    BufferedReader bufferedReader = new BufferedReader(
                                                            new InputStreamReader(inputStream, "UTF-8"), 8);
                                                    StringBuilder sb = new StringBuilder();

                                                    String line;
                                                    while ((line = bufferedReader.readLine()) != null) {
                                                        sb.append(line + "\n");
                                                    }
                                                    result = sb.toString();

                                                    JSONObject jObject = new JSONObject(result);
                                                    // Cloud keys map as SwitchHI, SwitchLO, SwitchHI2
                                                    // and SwitchLO2 to switch1 through switch4, all
                                                    // static and passed on by onPostExecute.
                                                    hiLimProbe1 = jObject.getString("LimitHI");
                                                    loLimProbe1 = jObject.getString("LimitLO");
                                                    hiLimProbe2 = jObject.getString("LimitHI2");
                                                    loLimProbe2 = jObject.getString("LimitLO2");
                                                    switch1 = jObject.getString("SwitchHI");
                                                    switch2 = jObject.getString("SwitchLO");
                                                    switch3 = jObject.getString("SwitchHI2");
                                                    switch4 = jObject.getString("SwitchLO2");
                                                    frequency = jObject.getString("Frequency");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

            } catch (Exception e)  {
                // Any failure after a 200 status returns 2, which onPostExecute counts as a reply:
                // no error dialog is shown, and result-dependent steps still run with whatever was
                // parsed before the failure.
                Log.e("ERROR", "ERROR IN CODE: " + e.toString());
                return 2;
            }
            return 1;
        }

        // A non-200 status is a failure: the body is not read, and onPostExecute shows the error
        // dialog.
        return 0;
    }


    /**
     * Runs Postdata off the UI thread and passes its code, widened to Double, to onPostExecute on
     * the UI thread. Each send method creates a new task because an AsyncTask can execute only
     * once.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        @Override
        protected Double doInBackground(String... params) {
            double returns = Postdata();
            return returns;
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            // Read here rather than carried from the request, so if the selection changed while
            // the request ran, the restore below targets the newly selected sensor.
            long n=FragmentSensorList.selectedId;
            // The history list is refreshed even when result is 0, using whatever histList
            // currently holds.
            if (cmd.equals("getdata") || cmd.equals("getdataInputs")) {
                ad = new HistoryListAdapter(context, histList);
                // Announced only now that the adapter exists, and only once a history was read.
                change = histArray != null;

                //Select History list View
                if (FragmentHistoryWld.historyListView != null)
                    FragmentHistoryWld.historyListView.setAdapter(ad);
                if (FragmentHistoryRelay.historyListView != null)
                    FragmentHistoryRelay.historyListView.setAdapter(ad);
                // Battery text is shown only for devices other than relays, e.g. bat "80" is shown
                // as 80%.
                if (!MainActivity.selectedType.equals(DeviceType.Relay)) {
                    FragmentHistoryWld.setDetailVisible();
                    FragmentHistoryWld.SetBatPercentText(bat+"%");
                }
                else
                    FragmentHistoryRelay.setDetailVisible();
            } else {
                if (cmd.equals("getReleValues")) {
                    // Values are shown and stored only from a reply.
                    if (result != 0) {
                    FragmentControlRelay.SetButtonStates(first_rele_state, second_rele_state);
                    FragmentControlRelay.SetSwitchModes(Integer.toString(modeSwitch), Integer.toString(modeSwitch2));
                    MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    ContentValues val = new ContentValues();
                    val.put("pulse_mode_first", modeSwitch);
                    val.put("pulse_mode_second", modeSwitch2);
                    val.put("keep_status", keepStatus);
                    val.put("reconnect_not", reconnectNot);
                    // update returns the number of changed rows. A count of 0 means the selected
                    // sensor has no relay settings row yet, so one is inserted, with sensor_id
                    // looked up from this request's serial.
                    if (db.update("RelaySettings",val,"sensor_id="+String.valueOf(FragmentSensorList.selectedId),null)==0){
                        Cursor c = db.query("SensorsMain",new String[]{"_id"},"serial= ?",new String[]{ser},null,null,null);
                        c.moveToFirst();
                        val.put("sensor_id",c.getString(c.getColumnIndex("_id")));
                        db.insert("RelaySettings",null,val);
                        c.close();
                    }
                    dbHelper.close();
                    }
                    // On tab 0 only the progress bar is hidden. On other tabs the settings
                    // controls are refreshed, with 1 meaning on, or only uncovered on a failure.
                    if (FragmentDetail.mCurrentTab == 0)
                        FragmentControlRelay.HideProgressBar();
                    else if (result == 0)
                        FragmentSettingsRelay.hideProgress();
                    else
                        FragmentSettingsRelay.SetControlElements(context,keepStatus==1,reconnectNot==1,modeSwitch==1,modeSwitch2==1,ser);
                }   else
                    if (cmd.equals("setRele")) FragmentSettingsRelay.hideProgress();
            }



            // on a failed settings update, revert the stored probe flags
            if(result == 0 && (cmd.equals("update")||cmd.equals("updateInputs")) &&changedInputType!=null){
                // Runs only on result 0, not on 2, since 2 means the server did answer. The flag
                // is set back to the opposite of what was sent: "1" restores false, and "0"
                // restores true.
                MyDatabaseHelper helper = new MyDatabaseHelper(context);
                SQLiteDatabase db=helper.getReadableDatabase();
                Cursor c= db.query("SensorsMain", new String[]{"sec_title"}, "_id= ?", new String[]{String.valueOf(n)},null,null,null);
                c.moveToFirst();
                ContentValues values = new ContentValues();
                 // The second probe's flag lives in the sensor row; the third and fourth inputs'
                 // flags live in the input-settings row.
                 if(changedInputType.equals(InputType.secobndaryProbeWLD)||changedInputType.equals(InputType.secondInputTherm)){
                        if (secondProbe.equals("1")) {
                            values.put("sec_probe", "false");
                        }
                        else {
                            if(secondProbe.equals("0")){
                                values.put("sec_probe", "true");
                            }
                        }
                     context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "_id=" + n, null);
                 }
                else {
                        if (changedInputType.equals(InputType.thirdInputTherm))
                        {
                            if (thirdProbe.equals("1")) {
                                values.put("third_probe", "false");
                            }
                            else {
                                if(thirdProbe.equals("0")) {
                                    values.put("third_probe", "true");
                                }
                            }
                            context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS,values,"sensor_id="+n,null);
                        }
                        else {
                            if (changedInputType.equals(InputType.fourthInputTherm))
                            {
                                if (fourthProbe.equals("1")) {
                                    values.put("four_probe", "false");
                                }
                                else {
                                    if(fourthProbe.equals("0")) {
                                        values.put("four_probe", "true");
                                    }
                                }
                                context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS,values,"sensor_id="+n,null);
                            }
                        }
                 }

                c.close();
                db.close();
                // The checkboxes are reset to match the flag that was just restored.
                // The leak detector's box; the thermometer's loader reads the restored flag itself.
                if(cmd.equals("update") && MainActivity.selectedType.equals(DeviceType.WaterLeakDetector))
                FragmentSettingsWld.setSecondProbeCheckBox(secondProbe);
                if(cmd.equals("updateInputs"))
                FragmentSettingsInputs.setProbesCheckBoxes(secondProbe);
            }
            // Stored only after a reply, matched by serial; "1" becomes true, and any other value
            // becomes false.
            if (result != 0 && cmd.equals("updateEmailNotif"))
            {
                ContentValues values = new ContentValues();
                String value2DB;
                if(emailNotification.equals("1"))
                    value2DB="true";
                else
                    value2DB="false";
                values.put("email_not",value2DB);
                context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "serial=?", new String[]{ser});
            }
            else{
                if (result != 0 && cmd.equals("getdataGraph")) {
                    // The probe 2 arrays are still null if no reply with the second probe on has
                    // been parsed yet.
                    FragmentGraphTHerm.updateGraph(graphValuesArrayProbe1,dateTimesProbe1,graphXValues1,graphValuesArrayProbe2,dateTimesProbe2,graphXValues2);
                }
                else
                {
                    // The cast below needs the constructor's Context to be an Activity, and unlike
                    // the error dialog it is not wrapped in a try.
                    if (result != 0 && cmd.equals("setDevice")) {
                        FragmentSettingsTherm.SetPrefs(context);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Info");
                        builder.setMessage(R.string.SettingsChange);
                        builder.setPositiveButton("Ok", null);
                        final AlertDialog alert = builder.create();
                        Activity a = (Activity) context;
                        // onPostExecute already runs on the UI thread, where runOnUiThread runs
                        // the action at once.
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                alert.show();
                            }
                        });
                    }
                    else
                    {
                    if (result != 0 && cmd.equals("getDeviceValues")) {
                        FragmentSettingsTherm.SetPrefsFromCloud(context, switch1, switch2, switch3, switch4, hiLimProbe1, loLimProbe1, hiLimProbe2, loLimProbe2, frequency);

                        }
                    }
                }
            }
            // Only code 0 shows this dialog; code 2 means a reply arrived and shows nothing.
            if (result == 0)
            {
                // A Context that is not an Activity makes the cast throw; the exception is caught
                // and only logged.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage("Connection to server is not available. \nCheck your internet connection");
                    builder.setPositiveButton("Ok", null);
                    final AlertDialog alert = builder.create();
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            alert.show();
                        }
                    });
                } catch (Exception e)
                {
                    Log.e("Shit", e.toString());
                }
            }

        }

    }

    /**
     * Apache socket factory whose sockets come from a standard JSSE TLS context instead of the
     * parent's own.
     */
    public class SimpleSSLSocketFactory extends SSLSocketFactory {
        /**
         * Starts as the platform's default HTTPS factory and stays that way if building the TLS
         * context below fails.
         */
        private javax.net.ssl.SSLSocketFactory sslFactory=HttpsURLConnection.getDefaultSSLSocketFactory();

        public SimpleSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            try {
                // Null key managers mean no client certificate is offered. Any failure here is
                // logged, and the default factory from the field is kept.
                SSLContext context = SSLContext.getInstance("TLS");
                // default trust managers validate the server certificate chain
                context.init(null, null, new SecureRandom());
                sslFactory = context.getSocketFactory();
            } catch (Exception e) {
                Log.e("ERROR", "ERROR IN CODE: " + e.toString());
            }
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layered variant that wraps an already connected socket for the given host and port;
            // autoClose decides whether closing the TLS socket also closes the underlying one.
            return sslFactory.createSocket(s,host,port,autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket for a direct https connection; the Apache connection code
            // connects it afterwards.
            return sslFactory.createSocket();
        }

    }

}

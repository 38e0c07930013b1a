/*
 * Runs the terminal's login screen. It checks a typed passcode against a local staff table, and
 * when exactly one row matches it records the user and opens MainActivity. When a network is
 * active, Download_Data fetches staff, customers, terminal settings and discounts with Volley,
 * replaces the local tables and preferences, then calls checkVersion and, on a new day,
 * updateDocNo. While the screen is resumed, a Handler loop runs every ten seconds: it uploads
 * unsynced sales through getDtlSync and uploadSales and then downloads again. All these methods
 * share one SQLite handle, one Volley queue, the preference files and fields such as api_url,
 * passcode and terminal_id.
 */
package com.galberia.minipos_sunshine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView titleTV,versionTV,lastloginTV,updateTV;
    EditText loginPassET;
    Button loginBtn;
    LinearLayout loginLinear,updateLinear;

    /**
     * Every query and write in this class goes through sqLiteDatabase, a writable handle that
     * onCreate opens from its own DBHelper instance.
     */
    DBHelper dbHelper;
    SQLiteDatabase sqLiteDatabase;
    RequestQueue queue;
    Context context;
    /**
     * mPDialog is shown and dismissed by each Download_Data run. It is non-cancelable, so the user
     * cannot close it while the version check is pending.
     */
    ProgressDialog mPDialog,Download_Dialog;
    /**
     * Holds the most recent error dialog, so that the upload handlers can dismiss it before
     * building another and repeated ten-second ticks do not stack dialogs.
     */
    AlertDialog alertDialog;

    SharedPreferences User_Info,Devices_Info,Resit_Settings;
    /**
     * api_url and passcode form every request URL and are reread on each call. terminal_id is sent
     * with each upload and is overwritten by the terminal section of a download.
     */
    String api_url,terminal_id,terminal_name,version,updateUrl,last_login,passcode,pass,resit_format;
    /**
     * Mirrors the "counter" preference. updateDocNo resets it to 0 together with resit_format on
     * the first download of a new day.
     */
    Integer counter;

    /**
     * Captured once, when the activity object is constructed. Sdate, RFormatDate and every later
     * df.format(currentTime) therefore name the same day for this instance's whole life, including
     * after midnight.
     */
    Date currentTime = Calendar.getInstance().getTime();
    /**
     * df yields year-month-day with hyphens, matching the stored last_login and the
     * strftime('%Y-%m-%d') pattern in updateDocNo. rf yields a six-digit two-digit-year stamp,
     * stored as rformatdate.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat rf = new SimpleDateFormat("yyMMdd");
    String Sdate = df.format(currentTime);
    String RFormatDate = rf.format(currentTime);

    /**
     * Rebuilt from scratch by each getDtlSync run, so every upload carries only the rows that are
     * unsynced at that moment.
     */
    JSONArray jHDR_Array;

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable and the
     * AsyncTasks it starts are launched from the UI thread.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * The interval in milliseconds between sync ticks: 10000 ms, or ten seconds.
     */
    int delay = 10000;

    Dialog settingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        titleTV = findViewById(R.id.loginTitleTV);
        versionTV = findViewById(R.id.versionTV);
        updateTV = findViewById(R.id.updateTV);
        lastloginTV = findViewById(R.id.lastloginTV);
        loginPassET = findViewById(R.id.loginPassCodeET);
        loginBtn = findViewById(R.id.loginBtn);
        loginLinear = findViewById(R.id.loginLinear);
        updateLinear = findViewById(R.id.updateLinear);

        dbHelper = new DBHelper(this);
        sqLiteDatabase = new DBHelper(this).getWritableDatabase();
        queue = Volley.newRequestQueue(this);
        context = this;

        // User_Info receives the logged-in staff name and cn. Devices_Info holds the terminal
        // settings, the passcode, the counters and the last login. Resit_Settings is only opened
        // here.
        User_Info = getSharedPreferences("User_Info",MODE_PRIVATE);
        Devices_Info = getSharedPreferences("Devices_Info",MODE_PRIVATE);
        Resit_Settings = getSharedPreferences("Resit_Settings",MODE_PRIVATE);

        // These defaults apply until the settings dialog or a download writes real values into
        // Devices_Info.
        api_url = Devices_Info.getString("api_url","http://192.168.1.7:8080/minipos");
        terminal_id = Devices_Info.getString("terminal_cn","");
        terminal_name = Devices_Info.getString("terminal_name","Terminal Name");
        last_login = Devices_Info.getString("last_login","");
        passcode = Devices_Info.getString("passcode","abc123");
        counter = Devices_Info.getInt("counter",0);
        resit_format = Devices_Info.getString("rformatdate","");

        version = getResources().getString(R.string.version);

        titleTV.setText(terminal_name);
        versionTV.setText("版本："+version);
        lastloginTV.setText("最後登入: "+ last_login);

        mPDialog = new ProgressDialog(context);
        mPDialog.setMessage("檢查版本中...");
        mPDialog.setIndeterminate(true);
        mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPDialog.setCancelable(false);

        Download_Dialog  = new ProgressDialog(context);
        Download_Dialog.setMessage("下載資料中...");
        Download_Dialog.setIndeterminate(true);
        Download_Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        Download_Dialog.setCancelable(false);


        // The first download runs only with an active connection. Offline, the login button is
        // enabled at once, and checkPass works against whatever staff rows are already stored.
        if(checkNetworkConnection()){
            try{
                Download_Data d = new Download_Data();
                d.execute();
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }else{
            loginBtn.setEnabled(true);
        }

        // Reads the passcode at click time and hands it to checkPass, which does the lookup and
        // the navigation.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass = loginPassET.getText().toString();
                checkPass(pass);
            }
        });

        // A long press opens the settings dialog, which edits the counter, the device passcode,
        // the receipt date format and the server URL.
        loginBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingDialog = new Dialog(context);
                settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingDialog.setContentView(R.layout.setting_dialog);
                settingDialog.setTitle("");
                settingDialog.setCanceledOnTouchOutside(false);

                Button nextBtn = settingDialog.findViewById(R.id.setdialog_nextbtn);
                Button cancelBtn = settingDialog.findViewById(R.id.setdialog_cancelbtn);
                final EditText countET = settingDialog.findViewById(R.id.setdialog_countET);
                final EditText passET = settingDialog.findViewById(R.id.setdialog_passET);
                final EditText formatET = settingDialog.findViewById(R.id.setdialog_formatET);
                final EditText ipET = settingDialog.findViewById(R.id.setdialog_ipET);

                // Prefills the dialog with the values currently held in the fields.
                passET.setText(passcode);
                countET.setText(counter.toString());
                formatET.setText(resit_format);
                ipET.setText(api_url);

                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All four inputs must be non-empty. countET must hold a decimal integer,
                        // because Integer.valueOf parses it directly.
                        if(!countET.getText().toString().equals("") && !passET.getText().toString().equals("") && !formatET.getText().toString().equals("") && !ipET.getText().toString().equals("")){
                            SharedPreferences.Editor edit_device = Devices_Info.edit();
                            edit_device.putInt("counter",Integer.valueOf(countET.getText().toString()));
                            edit_device.putString("passcode",passET.getText().toString());
                            edit_device.putString("rformatdate",formatET.getText().toString());
                            edit_device.putString("api_url",ipET.getText().toString());
                            // commit writes synchronously, so the new values are stored before the
                            // download below starts.
                            edit_device.commit();
                            // Only passcode and api_url are copied back into fields, because
                            // doInBackground builds its URLs from these fields and not from the
                            // preferences.
                            passcode = passET.getText().toString();
                            api_url = ipET.getText().toString();
                            settingDialog.cancel();
                            Toast.makeText(context,"設置完成。",Toast.LENGTH_SHORT).show();

                            // Re-downloads at once with the new URL and passcode when a network is
                            // available.
                            if(checkNetworkConnection()){
                                Download_Data d = new Download_Data();
                                d.execute();
                            }
                        }else{
                            Toast.makeText(context,"請填寫內容。",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingDialog.cancel();
                    }
                });


                settingDialog.show();
                // Returning true consumes the long press, so no click, and therefore no login
                // attempt, follows it.
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        // The runnable reschedules itself before doing any work, so ticks continue every delay ms
        // until onPause removes them. The first tick fires one delay after resuming. It is stored
        // in runnable so that onPause can cancel it.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                handler.postDelayed(runnable, delay);

                // When offline, a tick does nothing but has already queued the next one. When
                // online, it starts an upload and a full download.
                if(checkNetworkConnection()){
                    getDtlSync g = new getDtlSync();
                    g.execute();

                    Download_Data dl = new Download_Data();
                    dl.execute();
                }

            }
        }, delay);

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Removes only the pending tick. AsyncTasks or Volley requests that have already started
        // keep running.
        handler.removeCallbacks(runnable);

        super.onPause();
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null
     * NetworkInfo yields false.
     */
    public boolean checkNetworkConnection(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkInfo != null)
            isConnected = networkInfo.isConnected();
        return isConnected;
    }

    public void checkPass(String ps){
        // The passcode is bound as a query argument rather than concatenated into the SQL.
        String SELECT_STAFF_QUERY = "SELECT * FROM "+DBHelper.SQL_User_Table+" WHERE "+DBHelper.SQL_Pass+" =?";

        final Cursor checkUserCursor = sqLiteDatabase.rawQuery(SELECT_STAFF_QUERY,new String[]{ps});
        // Exactly one matching staff row is required. Zero matches, or two staff sharing a
        // passcode (count 2), both fall to the toast.
        if(checkUserCursor.getCount() == 1){
            checkUserCursor.moveToFirst();

            SharedPreferences.Editor edit_user = User_Info.edit();
            // Stores column 1 as the name and column 0 as cn, following the staff table's column
            // order.
            edit_user.putString("name",checkUserCursor.getString(1));
            edit_user.putString("cn",checkUserCursor.getString(0));
            edit_user.commit();

            SharedPreferences.Editor edit_device = Devices_Info.edit();
            // Writing today's date as last_login means a later download on the same day finds
            // today equal to last_login and skips updateDocNo.
            String today = df.format(currentTime);
            edit_device.putString("last_login",today);
            edit_device.commit();
            last_login = today;

            Intent intent = new Intent(context,MainActivity.class);
            startActivity(intent);
        }else{
            Toast.makeText(context,"此用戶不存在",Toast.LENGTH_SHORT).show();
        }
        // Closed on both branches, after the cursor's values have been copied out.
        checkUserCursor.close();
    }

    /**
     * Refreshes local reference data from the server. doInBackground only enqueues a Volley GET
     * and starts the version check, and the response listener does the actual table and preference
     * updates on the main thread.
     */
    public class Download_Data extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPDialog != null) {
                mPDialog.show();
            }
        }

        /**
         * doInBackground always returns null, so this shows the completion toast and enables login
         * as soon as the requests are queued, before any response arrives. The failure branch runs
         * only with a non-null result.
         */
        @Override
        protected void onPostExecute(String result) {
            if (mPDialog != null) {
                mPDialog.dismiss();
            }
            if(result != null){
                Toast.makeText(context,"檢查失敗 : "+ result,Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context,"檢查完畢",Toast.LENGTH_SHORT).show();
                loginBtn.setEnabled(true);
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            // The login query parameter carries the device passcode. The server answers with the
            // staff_user, cust, terminal and disc arrays.
            String url = api_url+"/api/api.php?login="+passcode;

            try{
                // Volley delivers both listeners on the main thread, which lets them update views
                // and show toasts directly.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,url,null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The staff table is cleared only when the list is non-empty, so an
                            // empty list keeps the existing staff. A missing key throws
                            // JSONException before anything is deleted.
                            if(response.getJSONArray("staff_user").length() >0){
                                sqLiteDatabase.delete(DBHelper.SQL_User_Table,"",null);
                            }

                            JSONArray StaffArray = response.getJSONArray("staff_user");

                            // If any entry lacks a field, getString throws and the catch below
                            // ends this section, keeping only the rows inserted so far.
                            for(int i=0;i<StaffArray.length();i++){
                                JSONObject SObject = StaffArray.getJSONObject(i);

                                String staff_id = SObject.getString("Col_Num");
                                String staff_name = SObject.getString("Name");
                                String pin = SObject.getString("Pass");


                                try {
                                    ContentValues cv = new ContentValues();
                                    cv.put(DBHelper.SQL_ID,staff_id);
                                    cv.put(DBHelper.SQL_Name,staff_name);
                                    cv.put(DBHelper.SQL_Pass,pin);
                                    try{
                                        sqLiteDatabase.insert(DBHelper.SQL_User_Table,null,cv);
                                    }catch (Exception e){
                                        Toast.makeText(LoginActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }

                            }
                        } catch (JSONException e) {
                            Toast.makeText(context,"設備密碼不正確，請檢查。",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                        // Each section has its own try block, so a missing or malformed array in
                        // one section does not stop the sections after it.
                        try {
                            JSONArray CustArray = response.getJSONArray("cust");
                            // Unlike staff, customers are cleared whenever the cust key exists, so
                            // an empty array empties the table.
                            sqLiteDatabase.delete(DBHelper.SQL_Cust_Table,"",null);

                            for(int i=0;i<CustArray.length();i++){
                                JSONObject SObject = CustArray.getJSONObject(i);

                                String cust_id = SObject.getString("ID");
                                String cust_name = SObject.getString("Name");
                                String cust_cn = SObject.getString("CN");
                                String cust_fees = SObject.getString("Fees");
                                String cust_card = SObject.getString("Card");

                                try {
                                    ContentValues cv = new ContentValues();
                                    cv.put(DBHelper.SQL_Cust_ID,cust_id);
                                    cv.put(DBHelper.SQL_Cust_CN,cust_cn);
                                    cv.put(DBHelper.SQL_Cust_Name,cust_name);
                                    cv.put(DBHelper.SQL_Cust_Fees,cust_fees);
                                    cv.put(DBHelper.SQL_Cust_Card,cust_card);
                                    try{
                                        sqLiteDatabase.insert(DBHelper.SQL_Cust_Table,null,cv);
                                    }catch (Exception e){
                                        Toast.makeText(LoginActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }

                            }
                        } catch (JSONException e) {
                            Toast.makeText(context,"設備密碼不正確，請檢查。",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                        try {
                            JSONArray TerminalArray = response.getJSONArray("terminal");
                            // Every entry overwrites the same preference keys, so with several
                            // entries the last one wins. The terminal_id field is updated here,
                            // and uploadSales sends it.
                            for(int i=0;i<TerminalArray.length();i++) {
                                JSONObject SObject = TerminalArray.getJSONObject(i);
                                terminal_id = SObject.getString("ID");
                                String terminal_name = SObject.getString("Name");
                                String resit_prefix = SObject.getString("Resit_Prefix");
                                String item = SObject.getString("item");
                                String header1 = SObject.getString("Header1");
                                String header2 = SObject.getString("Header2");
                                String header3 = SObject.getString("Header3");
                                String header4 = SObject.getString("Header4");
                                String footer1 = SObject.getString("Footer1");
                                String footer2 = SObject.getString("Footer2");

                                SharedPreferences.Editor editor = Devices_Info.edit();
                                editor.putString("terminal_cn",terminal_id);
                                editor.putString("terminal_name",terminal_name);
                                editor.putString("resit_prefix",resit_prefix);
                                editor.putString("item",item);
                                editor.putString("header1",header1);
                                editor.putString("header2",header2);
                                editor.putString("header3",header3);
                                editor.putString("header4",header4);
                                editor.putString("footer1",footer1);
                                editor.putString("footer2",footer2);
                                editor.commit();

                                // Shows the downloaded terminal name at once, without waiting for
                                // onCreate to reread the preferences.
                                titleTV.setText(terminal_name);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context,"設備密碼不正確，請檢查。",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                        try {
                            JSONArray DiscArray = response.getJSONArray("disc");
                            // Discounts follow the customer rule: cleared whenever the disc key is
                            // present, then refilled row by row.
                            sqLiteDatabase.delete(DBHelper.SQL_Disc_Table,"",null);

                            for(int i=0;i<DiscArray.length();i++) {
                                JSONObject SObject = DiscArray.getJSONObject(i);

                                String type = SObject.getString("type");
                                String name = SObject.getString("name");
                                String price = SObject.getString("price");
                                String month = SObject.getString("month");

                                try{
                                    ContentValues cv = new ContentValues();
                                    cv.put(DBHelper.SQL_Disc_Type,type);
                                    cv.put(DBHelper.SQL_Disc_Month,month);
                                    cv.put(DBHelper.SQL_Disc_Name,name);
                                    cv.put(DBHelper.SQL_Disc_Price,price);
                                    try{
                                        sqLiteDatabase.insert(DBHelper.SQL_Disc_Table,null,cv);
                                    }catch (Exception e){
                                        Toast.makeText(LoginActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }


                        } catch (JSONException e) {
                            Toast.makeText(context,"設備密碼不正確，請檢查。",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(context,"檢查失敗 : "+ error,Toast.LENGTH_LONG).show();
                    }
                });
                // add returns immediately. The listener above runs later, after checkVersion and
                // the date check below have already run.
                queue.add(jsonObjectRequest);
            }catch (Exception e){
                e.printStackTrace();
                alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                        .setTitle("下載資料失敗")
                        .setMessage("請重新啟動系統.\n")
                        .setPositiveButton("好的", null)
                        .show();
            }
            // Starts a separate version request. Its result is independent of whether the data
            // download succeeds.
            checkVersion();

            String today = df.format(currentTime);
            // Resets the daily numbering only when a previous login is recorded and it is a
            // different day. An empty last_login, as on a fresh install, skips the reset.
            if(!today.equals(last_login) && !last_login.equals("")){
                updateDocNo();
            }

            return null;
        }
    }

    /**
     * Asks the server for version records and switches between the login panel and the update
     * panel, depending on whether the server's version string equals the bundled R.string.version.
     */
    public void checkVersion(){
        String url = api_url+"/api/api.php?ver";

        try{
            JsonObjectRequest versionObjectRequest = new JsonObjectRequest(Request.Method.GET,url,null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray VersionArray = response.getJSONArray("version");

                        // Each entry sets the update message and updateUrl and chooses the visible
                        // panel, so with several entries the last one decides.
                        for(int i=0;i<VersionArray.length();i++){
                            JSONObject SObject = VersionArray.getJSONObject(i);

                            String v = SObject.getString("v");
                            String msg = SObject.getString("m");
                            updateUrl = SObject.getString("a");

                            updateTV.setText(msg);

                            // An exact string comparison: any difference, including whitespace,
                            // shows the update panel and hides login.
                            if(v.equals(getResources().getString(R.string.version))){
                                updateLinear.setVisibility(View.GONE);
                                loginLinear.setVisibility(View.VISIBLE);
                            }else{
                                updateLinear.setVisibility(View.VISIBLE);
                                loginLinear.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();

                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                // Network errors are only logged, and the panels keep their current visibility.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                }
            });
            queue.add(versionObjectRequest);
        }catch (Exception e){
            e.printStackTrace();

            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                    .setTitle("檢查版本失敗")
                    .setMessage("檢查失敗，請重新啟動系統。\n")
                    .setPositiveButton("好的",null)
                    .show();

            // The positive button exists only after show(), so it is tinted afterwards.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.parseColor("#FFC220"));
        }
    }

    /**
     * Starts a new day's document numbering. It sets the counter to 0, stores the current yyMMdd
     * stamp and today as last_login, in both the preferences and the fields, then prunes old
     * sales.
     */
    public void updateDocNo(){
        SharedPreferences.Editor edit_device = Devices_Info.edit();
        edit_device.putInt("counter",0);
        edit_device.putString("rformatdate",RFormatDate);
        edit_device.putString("last_login",Sdate);
        edit_device.commit();

        counter = 0;
        resit_format = RFormatDate;
        last_login = Sdate;

        // Deletes sales rows that are both synced ('1') and dated on another day. Unsynced rows
        // stay regardless of date, so they can still be uploaded, and today's synced rows also
        // stay.
        String del_sl_dtl = "DELETE FROM "+DBHelper.SQL_Sales_Table+" WHERE strftime('%Y-%m-%d',"+DBHelper.SQL_Sales_Date+") != ? AND "+DBHelper.SQL_Sync+" ='1'";
        try {
            sqLiteDatabase.execSQL(del_sl_dtl,new Object[]{Sdate});
        } catch (SQLException e) {
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Collects every sales row with sync '0' into JSON objects keyed by the server's field names
     * and passes the array to uploadSales.
     */
    public class getDtlSync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            jHDR_Array = new JSONArray();

            String SELECT_SLDTL_QUERY = "SELECT * FROM "+DBHelper.SQL_Sales_Table+" WHERE "+DBHelper.SQL_Sync+"='0'";
            Cursor getDtlCursor = sqLiteDatabase.rawQuery(SELECT_SLDTL_QUERY,null);

            // Maps columns 0 to 11 by position, so the JSON keys depend on the sales table keeping
            // this column order.
            if(getDtlCursor.getCount()>0){
                while (getDtlCursor.moveToNext()){
                    try {
                        JSONObject jGroup = new JSONObject();
                        jGroup.put("ID",getDtlCursor.getString(0));
                        jGroup.put("Doc_Num",getDtlCursor.getString(1));
                        jGroup.put("Title",getDtlCursor.getString(2));
                        jGroup.put("Remark",getDtlCursor.getString(3));
                        jGroup.put("Cust",getDtlCursor.getString(4));
                        jGroup.put("Payment_Method",getDtlCursor.getString(5));
                        jGroup.put("Ref_No",getDtlCursor.getString(6));
                        jGroup.put("Total_Amt",getDtlCursor.getString(7));
                        jGroup.put("Ex_Round",getDtlCursor.getString(8));
                        jGroup.put("Total_Round",getDtlCursor.getString(9));
                        jGroup.put("Sales_Date",getDtlCursor.getString(10));
                        jGroup.put("Sales_Person",getDtlCursor.getString(11));
                        jHDR_Array.put(jGroup);
                    } catch (JSONException e) {
                        Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
            getDtlCursor.close();
            // Runs even when no rows matched, in which case the posted HdrList is an empty JSON
            // array.
            try{
                uploadSales(jHDR_Array.toString());
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Posts the sales JSON and the terminal id as form fields. Rows are handed to
     * DBHelper.setSynced only after a response without "Error", so failed uploads remain unsynced
     * and are sent again on the next tick.
     */
    public void uploadSales(final String jHDR){
        String url = api_url+"/api/uploadData.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Any response text containing the substring "Error" counts as failure.
                        // Everything else counts as success, and the same JSON that was sent goes
                        // to setSynced.
                        if(response.contains("Error")){
                            // Dismissing the previous dialog first keeps at most one upload dialog
                            // on screen across repeated ticks.
                            if(alertDialog != null) alertDialog.dismiss();
                            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                    .setTitle("上傳失敗")
                                    .setMessage("請重新啟動系統。")
                                    .setPositiveButton("好的",null)
                                    .show();

                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(Color.parseColor("#FFC220"));
                        }else{
                            DBHelper.setSynced(sqLiteDatabase,jHDR);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // error
                        if(alertDialog != null) alertDialog.dismiss();
                        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                .setTitle("鏈接失敗")
                                .setMessage("請確保已連接路由器。")
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .show();

                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setTextColor(Color.parseColor("#FFC220"));

                    }
                }
        ) {
            // Volley calls this when it builds the POST body. jHDR and terminal_id are read at
            // that moment.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  WholeOrder = new HashMap<>();
                WholeOrder.put("HdrList", jHDR);
                WholeOrder.put("terminal_cn",terminal_id);
                return WholeOrder;
            }
        };

        // A 10000 ms socket timeout with 0 retries: a slow upload fails once with the error
        // dialog, and the next tick resends the same rows instead.
        int socketTimeout = (int)TimeUnit.SECONDS.toMillis(10);

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}

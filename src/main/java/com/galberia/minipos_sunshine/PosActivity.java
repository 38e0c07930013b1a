/*
 * Finds a customer by typed or QR-scanned code in the local SQLite tables, saves that customer's
 * details to the "Cust_Record" preferences and opens MenuActivity. While the screen is resumed, a
 * handler ticks every ten seconds. When a network is up, each tick runs getDtlSync, which gathers
 * unsynced sales headers and passes them to uploadSales for a Volley POST; on success that calls
 * DBHelper.setSynced. The same tick calls updateDocNo once the stored last_login differs from
 * today, resetting the document counter and pruning synced sales. These paths share
 * sqLiteDatabase, the settings read in onCreate and the single alertDialog.
 */
package com.galberia.minipos_sunshine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosActivity extends AppCompatActivity {

    AlertDialog alertDialog;
    Button customerBtn, otherBtn;
    Context context;
    Dialog customerDialog;
    DBHelper dbHelper;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Rebuilt at the start of every getDtlSync run, so it only holds the batch being sent.
     */
    JSONArray jHDR_Array;
    SharedPreferences cust_record, Devices_Info;
    /**
     * Read once when the activity object is built, so Sdate (yyyy-MM-dd) and RFormatDate (yyMMdd)
     * keep that day for as long as this instance lives. The ten-second check compares last_login
     * against that fixed day.
     */
    Date currentTime = Calendar.getInstance().getTime();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat rf = new SimpleDateFormat("yyMMdd");
    String Sdate = df.format(currentTime);
    String RFormatDate = rf.format(currentTime);
    String api_url, terminal_cn;
    String last_login;

    ProgressDialog mPDialog;


    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);
        context = this;

        dbHelper = new DBHelper(this);
        sqLiteDatabase = new DBHelper(this).getWritableDatabase();

        queue = Volley.newRequestQueue(this);

        mPDialog = new ProgressDialog(context);
        mPDialog.setMessage("檢查版本中...");
        mPDialog.setIndeterminate(true);
        mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPDialog.setCancelable(false);

        Devices_Info = getSharedPreferences("Devices_Info", MODE_PRIVATE);
        // Settings come from the "Devices_Info" preferences. A missing last_login reads as empty,
        // and the periodic check never calls updateDocNo while it is empty, so the daily reset
        // begins only after some value has been stored there.
        api_url = Devices_Info.getString("api_url","http://192.168.1.7:8080/minipos");
        terminal_cn = Devices_Info.getString("terminal_cn","");
        last_login = Devices_Info.getString("last_login","");



        customerBtn = findViewById(R.id.customerBtn);
        otherBtn = findViewById(R.id.otherBtn);

        customerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so text typed in an earlier dialog is not
                // kept.
                customerDialog = new Dialog(context);
                customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customerDialog.setContentView(R.layout.customer_dialog);
                customerDialog.setTitle("");
                customerDialog.setCanceledOnTouchOutside(false);

                final Button nextBtn = customerDialog.findViewById(R.id.custdialog_nextbtn);
                Button cancelBtn = customerDialog.findViewById(R.id.custdialog_cancelbtn);
                ImageView scanBtn = customerDialog.findViewById(R.id.custdialog_scanIV);
                final EditText custET = customerDialog.findViewById(R.id.custdialog_idET);

                scanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the ZXing capture screen. Its result comes back through
                        // onActivityResult, which passes the code to checkCust just as the Next
                        // button does.
                        IntentIntegrator integrator = new IntentIntegrator(PosActivity.this);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                        integrator.setPrompt("掃二維碼。");
                        integrator.setCameraId(0);
                        integrator.setBeepEnabled(true);
                        integrator.setBarcodeImageEnabled(false);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }
                });

                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //check customer
                        if (custET.getText().toString().equals("") || custET.getText().equals(null)){
                            // Blank input gets the same not-found message as an unknown code,
                            // without any query.
                            Toast.makeText(context,"此學生不存在",Toast.LENGTH_SHORT).show();
                        }else{
                            checkCust(custET.getText().toString());
                        }
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customerDialog.dismiss();
                    }
                });
            customerDialog.show();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results not started by IntentIntegrator, so other
        // activity results are ignored here; null contents mean the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                String Member_ID = result.getContents();
                checkCust(Member_ID);

            }
        }
    }

    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Milliseconds between sync ticks; the first tick also waits this long after onResume.
     */
    int delay = 10000; // 10 seconds

    @Override
    protected void onResume() {

        // Each resume stores a fresh Runnable in the field, so onPause removes the one currently
        // queued.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {

                // Rescheduling before doing the work keeps ticks ten seconds apart, whatever the
                // network check decides.
                handler.postDelayed(runnable, delay);

                if (checkNetworkConnection()){
                    new getDtlSync().execute();

                    // Runs only after a day change, when last_login holds a non-empty date other
                    // than today. updateDocNo then sets last_login to today, so later ticks skip
                    // it.
                    if (!Sdate.equals(last_login) && !last_login.equals("")){
                        updateDocNo();
                    }
                }
            }
        }, delay);

        super.onResume();
    }
    // If onPause() is not included the threads will double up when you
    // reload the activity
    @Override
    protected void onPause() {
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    public boolean checkNetworkConnection(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null and the method reports false, so the tick skips both
        // the upload and the daily reset.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = false;

        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();
        }
        return isConnected;
    }

    /**
     * Sends all unsynced sales headers as one JSON string. Any response text containing "Error"
     * counts as failure; anything else marks the rows that were sent as synced.
     */
    public void uploadSales(final String jHDR){
        String url =  api_url + "/api/uploadData.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (response.contains("Error")){
                            // Dismissing the previous dialog first stops alerts from stacking,
                            // since an upload can fail on every ten-second tick.
                            if (alertDialog != null) alertDialog.dismiss();
                            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                    .setTitle("上傳失敗")
                                    .setMessage("請重新啟動系統。")
                                    .setPositiveButton("好的", null)
                                    .show();

                            Button alertBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            alertBtn.setTextColor(Color.parseColor("#FFC220"));
                        }else{
                            // Runs on the main thread, where Volley delivers responses. It uses
                            // the batch string captured when the request was built, so only
                            // headers in that batch are flagged.
                            DBHelper.setSynced(sqLiteDatabase, jHDR);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A timeout or connection failure lands here. The rows stay unsynced, and
                        // the next tick sends them again.
                        if (alertDialog != null) alertDialog.dismiss();
                        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                .setTitle("鏈接失敗")
                                .setMessage("請確保已連接路由器。")
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .show();

                        Button alertBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        alertBtn.setTextColor(Color.parseColor("#FFC220"));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Sent as form fields: HdrList carries the JSON array text and terminal_cn the
                // terminal code read from settings.
                Map<String, String> WholeOrder = new HashMap<>();
                WholeOrder.put("HdrList", jHDR);
                WholeOrder.put("terminal_cn", terminal_cn);
                return WholeOrder;
            }

        };

        int MY_SOCKET_TIMEOUT_MS=10000;
        // Ten-second timeout with zero retries, so each tick makes at most one attempt and the
        // next tick acts as the retry.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Only enqueues the request, which runs on Volley's own threads, so uploadSales returns at
        // once.
        queue.add(postRequest);
    }


    public void checkCust(String ID){
        // Lookup runs in two steps: first by Cust_ID, then, if that does not give exactly one row,
        // by Card. At each step, zero rows and several matching rows both count as a miss.
        Cursor get_cust = sqLiteDatabase.rawQuery("SELECT * FROM " + DBHelper.SQL_Cust_Table + " WHERE " + DBHelper.SQL_Cust_ID + " =?", new String[]{String.valueOf(ID)});
        if (get_cust.getCount() == 1){
            get_cust.moveToNext();
            cust_record = getSharedPreferences("Cust_Record",MODE_PRIVATE);
            final SharedPreferences.Editor editor = cust_record.edit();
            editor.putString("id",ID);
            // Indices follow Cust_Table's column order: 1 is Cust_CN, 2 Fees and 4 Name. Column 3,
            // Card, is not stored.
            editor.putString("cn",get_cust.getString(1));
            editor.putString("fees",get_cust.getString(2));
            editor.putString("name",get_cust.getString(4));
            get_cust.close();
            // commit writes synchronously, so the values are saved before the menu screen starts.
            editor.commit();

            Intent intent = new Intent(context, MenuActivity.class);
            try {
                startActivity(intent);
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }else{
            get_cust.close();
            // A code that matches one Card is stored under that row's own Cust_ID (column 0), so
            // "id" holds the customer ID whichever step matched. For example, scanning card X of
            // the row with Cust_ID 7 stores id "7".
            Cursor get_card = sqLiteDatabase.rawQuery("SELECT * FROM " + DBHelper.SQL_Cust_Table + " WHERE " + DBHelper.SQL_Cust_Card + " =?", new String[]{String.valueOf(ID)});
            if (get_card.getCount() == 1){
                get_card.moveToNext();
                cust_record = getSharedPreferences("Cust_Record",MODE_PRIVATE);
                final SharedPreferences.Editor editor = cust_record.edit();
                editor.putString("id",get_card.getString(0));
                editor.putString("cn",get_card.getString(1));
                editor.putString("fees",get_card.getString(2));
                editor.putString("name",get_card.getString(4));
                get_card.close();
                editor.commit();

                Intent intent = new Intent(context, MenuActivity.class);
                try {
                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }else{
                get_card.close();
                // Reached when neither step finds exactly one row, including when the code is
                // stored more than once.
                Toast.makeText(context,"此學生不存在",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the database in doInBackground on a worker thread, then hands the batch to
     * uploadSales. It returns null and has no onPostExecute.
     */
    public class getDtlSync extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            jHDR_Array = new JSONArray();

            // Selects rows whose Sync is the text '0'; rows with any other value, including NULL,
            // are never sent.
            Cursor getDtlCursor = sqLiteDatabase.rawQuery("SELECT * FROM " + dbHelper.SQL_Sales_Table + " WHERE " + DBHelper.SQL_Sync + "='0'", null);
            if (getDtlCursor.getCount()>0){
                while(getDtlCursor.moveToNext()){
                    try {
                        JSONObject jGroup = new JSONObject();
                        // Columns are read by position in Sales_Table's order. Final_Amt (7) goes
                        // out under the key "Total_Amt", and Sales_Dtl (12) and Sync (13) are not
                        // sent.
                        jGroup.put("ID", getDtlCursor.getString(0));
                        jGroup.put("Doc_Num", getDtlCursor.getString(1));
                        jGroup.put("Title", getDtlCursor.getString(2));
                        jGroup.put("Remark", getDtlCursor.getString(3));
                        jGroup.put("Cust", getDtlCursor.getString(4));
                        jGroup.put("Payment_Method", getDtlCursor.getString(5));
                        jGroup.put("Ref_No", getDtlCursor.getString(6));
                        jGroup.put("Total_Amt", getDtlCursor.getString(7));
                        jGroup.put("Ex_Round", getDtlCursor.getString(8));
                        jGroup.put("Total_Round", getDtlCursor.getString(9));
                        jGroup.put("Sales_Date", getDtlCursor.getString(10));
                        jGroup.put("Sales_Person", getDtlCursor.getString(11));

                        jHDR_Array.put(jGroup);
                    }catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
            getDtlCursor.close();
            try {
                // Called even when no rows matched, which posts "[]"; a success then marks
                // nothing.
                uploadSales(jHDR_Array.toString());
            }catch (Exception e){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return null;
        }

    }


    /**
     * Resets the per-day document counter, stores today's yyMMdd date and today as the last login,
     * so the reset runs once a day, then removes already-synced sales from other days. Unsynced
     * rows are kept whatever their date.
     */
    public void updateDocNo(){
        // commit makes the new counter, date and last_login durable before the delete runs.
        SharedPreferences.Editor editor = Devices_Info.edit();
        editor.putInt("counter",0);
        editor.putString("rformatdate",RFormatDate);
        editor.putString("last_login",Sdate);
        editor.commit();
        // Updates the in-memory copy too, since last_login is otherwise read from preferences only
        // in onCreate.
        last_login = Sdate;

        // Sales_Date holds the time too, so only its date part is compared.
        String del_sl_dtl = "DELETE FROM " + DBHelper.SQL_Sales_Table + " WHERE strftime('%Y-%m-%d'," + DBHelper.SQL_Sales_Date + ") != ? AND " + DBHelper.SQL_Sync + " ='1'";

        try {
            // Where strftime cannot parse a Sales_Date it gives NULL, and a NULL comparison is not
            // true in SQLite, so such rows are kept.
            sqLiteDatabase.execSQL(del_sl_dtl, new Object[]{Sdate});
        }catch(SQLException e){
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // NO_HISTORY keeps MainActivity off the back stack once the user leaves it. finish removes
        // this screen, so Back does not return here.
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
        finish();
    }
}

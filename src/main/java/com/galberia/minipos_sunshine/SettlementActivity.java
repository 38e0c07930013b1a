/*
 * Shows one terminal's sales for a chosen day as a list with a total, and prints that day's sales
 * on a bound printer service. Today's sales come from local SQLite. Other dates are fetched from a
 * server, so the data source depends on the date picked. Both loaders append to the shared
 * settlement_objectList and add onto Total, so the date picker clears both before it loads. While
 * the screen is resumed, a handler fires every 10 seconds and, when a network is up, uploads the
 * local sales rows whose sync flag is '0'. The printer service is bound in onCreate and unbound in
 * onDestroy, and printing is refused with a toast until the binding has connected.
 */
package com.galberia.minipos_sunshine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galberia.minipos_sunshine.Adapter.Settlement_Adapter;
import com.galberia.minipos_sunshine.Object.Settlement_Object;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SettlementActivity extends AppCompatActivity {

    TextView dateTV,TotalTV;
    ListView settlement_itemLV;
    /**
     * These are the rows the list shows, and settlement_adapter holds this same list object. After
     * a change, notifyDataSetChanged is enough to redraw the list.
     */
    List<Settlement_Object> settlement_objectList;
    /**
     * Null until onServiceConnected runs, and set back to null on a disconnect; printSales checks
     * it before any print call.
     */
    private IWoyouService woyouService;
    AlertDialog alertDialog;
    Context context;

    Calendar calendar;
    DatePickerDialog datePickerDialog;
    Date currentTime = Calendar.getInstance().getTime();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * todayDate is fixed when the activity is created and decides whether a picked date is read
     * locally or fetched from the server. Sdate is the shown date, which is also the date printed.
     */
    String todayDate = df.format(currentTime);
    String Sdate = df.format(currentTime);
    
    /**
     * Rebuilt from empty by each getDtlSync run and posted whole as one JSON string.
     */
    JSONArray jHDR_Array;
    RequestQueue queue;
    DBHelper dbHelper;
    SQLiteDatabase sqLiteDatabase;
    Settlement_Adapter settlement_adapter;

    SharedPreferences Devices_Info;
    String api_url,terminal_id,terminal_name;

    Button printBtn,generateBtn;

    /**
     * Running sum of the shown rows' amounts. Only the date picker resets it, so a load without
     * that reset adds onto the previous sum.
     */
    Double Total = 0.00;
    Handler handler=new Handler();
    /**
     * Milliseconds between sync runs, and also the wait before the first run after onResume.
     */
    int delay=10000;
    Runnable runnable;

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL interface so the print methods can be called on it.
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlement);

        //Bind Print Service
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // The intent names the printer service by package and action. Starting it as well as
        // binding means it is not stopped merely because this activity unbinds.
        startService(intent);
        bindService(intent, connService, Context.BIND_AUTO_CREATE);

        //Object
        settlement_objectList = new ArrayList<>();

        //Shared Preference
        Devices_Info = getSharedPreferences("Devices_Info",MODE_PRIVATE);
        api_url = Devices_Info.getString("api_url", "http://192.168.1.7:8080/minipos");
        // terminal_cn is sent with every online query and every upload; terminal_name is only
        // printed as the receipt header.
        terminal_id = Devices_Info.getString("terminal_cn", "");
        terminal_name = Devices_Info.getString("terminal_name", "");

        this.context = this;
        queue = Volley.newRequestQueue(this);
        dbHelper = new DBHelper(this);
        sqLiteDatabase = new DBHelper(this).getWritableDatabase();

        dateTV = findViewById(R.id.settlement_DateTV);
        TotalTV = findViewById(R.id.settlement_totalTV);
        settlement_itemLV = findViewById(R.id.settlement_itemLV);
        generateBtn = findViewById(R.id.settlement_generateBtn);
        printBtn = findViewById(R.id.settlement_printBtn);
        // The adapter is given the list object itself, not a copy, which is what lets the loaders
        // update the view through notifyDataSetChanged.
        settlement_adapter = new Settlement_Adapter(this,R.layout.ordered_item,settlement_objectList);
        settlement_itemLV.setAdapter(settlement_adapter);

        // This first load relies on Total starting at 0.00 and the list starting empty, since
        // getData only adds.
        getData(todayDate);


        dateTV.setText("收入日期 ： "+todayDate);

        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printSales();
            }
        });

        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int myear, int mmonth, int mdayOfMonth) {

                        // DatePicker months are zero-based like Calendar's, so they pass straight
                        // into set. The time of day kept from now is dropped by the yyyy-MM-dd
                        // format.
                        calendar.set(myear, mmonth, mdayOfMonth);
                        Sdate = df.format(calendar.getTime());
                        dateTV.setText("收入日期 ： "+Sdate);

                        // Clearing before loading matters because getData and getOnlineData append
                        // rows and add onto Total. Without it, a second pick would show both days
                        // together.
                        Total = 0.00;
                        settlement_objectList.clear();
                        TotalTV.setText("總額 ：RM"+String.format("%.2f",Total));
                        settlement_adapter.notifyDataSetChanged();

                        //today's sales come from the local database, other dates from the server
                        if(todayDate.equals(Sdate)){
                            getData(Sdate);
                        }else {
                            if (checkNetworkConnection() == true) {
                                getOnlineData(Sdate);
                            } else {
                                Toast.makeText(context, "請檢查鏈接", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

    }

    @Override
    protected void onResume() {
        // The runnable reposts itself before doing its work, so it fires every delay ms until
        // onPause removes it. A tick with no network does nothing and waits for the next one.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                 handler.postDelayed(runnable, delay);
                    if (checkNetworkConnection() == true) {
                        new getDtlSync().execute();
                    }

            }
        }, delay);
        super.onResume();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(runnable); //stop handler when activity not visible
        super.onPause();
    }

    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active; only an active, connected
        // network returns true.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkInfo != null && networkInfo.isConnected())
            isConnected = true;
        return isConnected;
    }

    public void getData(String date){
         // strftime reduces the stored sale date to yyyy-MM-dd, so rows at any time of day match
         // the date argument.
         Cursor sales_cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + DBHelper.SQL_Sales_Table+" WHERE " +
         "strftime('%Y-%m-%d'," + DBHelper.SQL_Sales_Date + ") = ?", new String[]{String.valueOf(date)});

        // With no matching rows, only a toast is shown, and the list and total label keep whatever
        // they already held.
        if(sales_cursor.getCount()>0){

            if(sales_cursor.moveToNext()){

                do{
                    // Column 7 is the sale amount and column 1 the document number, the same
                    // positions getDtlSync uploads as Total_Amt and Doc_Num. For example, rows of
                    // 10.50 and 4.25 starting from 0.00 give a Total of 14.75, shown as RM14.75.
                    Total += sales_cursor.getDouble(7);

                    Settlement_Object settlement_object = new Settlement_Object();
                    settlement_object.setDoc_Num(sales_cursor.getString(1));
                    settlement_object.setPrice(sales_cursor.getDouble(7));
                    settlement_objectList.add(settlement_object);
                }while (sales_cursor.moveToNext());
            }

            TotalTV.setText("總額 ："+"RM"+String.format("%.2f",Total));
            settlement_adapter.notifyDataSetChanged();
        }else{
            Toast.makeText(context, "今日沒有收入", Toast.LENGTH_SHORT).show();
        }
        sales_cursor.close();
    }

    public void getOnlineData(String date){
        // The reply is expected to be a JSON object holding a "sales" array whose entries carry
        // Doc_Num and Price.
        String url = api_url + "/api/api.php?sales="+date+"&t="+terminal_id;

        try {
            // Volley runs these listeners on the main thread, so they update the views directly.
            // The request is asynchronous, and getOnlineData returns before any row arrives.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray SalesArray = response.getJSONArray("sales");

                        for(int i = 0 ; i < SalesArray.length();i++){
                            JSONObject SObject = SalesArray.getJSONObject(i);

                            Settlement_Object settlement_object = new Settlement_Object();
                            settlement_object.setDoc_Num(SObject.getString("Doc_Num"));
                            settlement_object.setPrice(SObject.getDouble("Price"));
                            settlement_objectList.add(settlement_object);

                            // Each Price is summed as it is listed. For example, prices 5.00, 2.50
                            // and 1.25 give RM8.75 when Total starts at 0.00.
                            Total += SObject.getDouble("Price");
                        }

                        TotalTV.setText("總額 ："+"RM"+String.format("%.2f",Total));
                        settlement_adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        Toast.makeText(context, "無法提取資料，請檢查。", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(context, "無法提取資料，請檢查。", Toast.LENGTH_SHORT).show();
                }
            });

            queue.add(jsonObjectRequest);

        }catch (Exception e){
            // Only exceptions thrown while building or queueing the request land here. Network and
            // parse failures reach the listeners above instead.
            e.printStackTrace();
            //Error message
            alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                    .setTitle("下載資料失敗")
                    .setMessage("請重新啟動系統.\n")
                    .setPositiveButton("好的", null).show();

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        }
    }

    public void printSales(){

        // The binding is asynchronous, so a tap soon after onCreate can come before
        // onServiceConnected.
        if (woyouService == null) {
            Toast.makeText(context, "印表機未連接", Toast.LENGTH_SHORT).show();
            return;
        }
        // These callback methods run on binder threads, not the UI thread, which is why each toast
        // is posted with runOnUiThread.
        final ICallback callback = new ICallback.Stub() {

            @Override
            public void onRunResult(final boolean isSuccess) throws RemoteException {

            }

            @Override
            public void onReturnString(final String result) throws RemoteException {
                System.out.println("printlength:" + result);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "printlength:" + result, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onRaiseException(int code, final String msg) throws RemoteException {
                System.out.println("onRaiseException: " + msg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        };


        // A copy of the day's list, total and date, so a date picked while printing leaves the
        // printout whole.
        final List<Settlement_Object> printList = new ArrayList<>(settlement_objectList);
        final Double printTotal = Total;
        final String printDate = Sdate;

        // The print calls run on the pool thread, in the order the lines appear on paper. Each
        // setAlignment applies to the text printed after it, which is why it is set again before
        // each block.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {

                    // ESC E 1: bold on
                    woyouService.sendRAWData(new byte[]{27, 69, 1}, callback);

                    woyouService.setAlignment(1, callback);

                    woyouService.printTextWithFont(terminal_name+"\n", "", 20, callback);

                    woyouService.setAlignment(0, callback);

                    woyouService.printTextWithFont("Date : "+printDate+"\n", "", 30, callback);

                    woyouService.setAlignment(1, callback);

                    woyouService.printTextWithFont("-----------------------\n", "", 20, callback);

                    woyouService.setAlignment(0, callback);

                    // Column widths 19+1+10 add up to 30, the same as the 20+10 of the total row,
                    // so the amount columns end at the same place. The empty middle column only
                    // separates the item from the amount.
                    woyouService.printColumnsText(new String[]{"Item", "", "Amount"}, new int[]{19, 1,10}, new int[]{0, 1, 2}, callback);

                    for(int i = 0 ; i < printList.size() ; i++) {
                        woyouService.printColumnsText(new String[]{printList.get(i).getDoc_Num(), "", "RM"+String.format("%.2f",printList.get(i).getPrice())}, new int[]{19, 1, 10}, new int[]{0, 1, 2}, callback);
                    }

                    woyouService.setAlignment(1,callback);

                    woyouService.printTextWithFont("-----------------------\n", "", 20, callback);
                    woyouService.setAlignment(0,callback);

                    // printTotal is the sum of the shown amounts, so it matches the rows above it
                    // only when the list came from a single cleared load.
                    woyouService.printColumnsText(new String[]{"Total :", "RM"+String.format("%.2f",printTotal)}, new int[]{20, 10}, new int[]{0, 2}, callback);

                    woyouService.lineWrap(4,callback);

                } catch (RemoteException e) {
                    // A RemoteException stops the rest of the receipt; the lines already sent
                    // before it stay printed.
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Started by the onResume timer. Each run reads every row with a sync flag of '0' and posts
     * them all in one upload request.
     */
    public class getDtlSync extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {

            jHDR_Array = new JSONArray();

            // Rows already flagged are left out. A row stays '0' until an upload reply flags it,
            // so it is sent again on every tick until then.
            String get_dtlData = "SELECT * FROM "+DBHelper.SQL_Sales_Table
                    +" WHERE "+DBHelper.SQL_Sync+"='0'";

            Cursor getDtlCursor = sqLiteDatabase.rawQuery(get_dtlData,null);
            if(getDtlCursor.getCount()>0) {
                if (getDtlCursor.moveToNext()) {
                    do {

                        try {
                            JSONObject jGroup = new JSONObject();
                            // Columns 0 to 11 are read by position, so this mapping depends on the
                            // sales table's column order. Every value is sent as a string, amounts
                            // included.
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
                            // If building one row's object throws, that row is left out and the
                            // loop moves on to the next.
                            jHDR_Array.put(jGroup);
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } while (getDtlCursor.moveToNext());
                }
            }
            getDtlCursor.close();

            try{
                // This runs even when no row matched, in which case the posted HdrList is "[]".
                // uploadSales only queues the request, and the reply arrives later on the main
                // thread.
                uploadSales(jHDR_Array.toString());
            }catch(Exception e){
                Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            return null;
        }
    }

    public void uploadSales(final String jHDR){
        // Posts the rows as form fields to the upload endpoint under the same api_url used for
        // online queries.
        String url = api_url + "/api/uploadData.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        // Any reply containing "Error" anywhere counts as a failure. The rows keep
                        // their '0' flag and are sent again on the next tick.
                        if(response.contains("Error")){

                            // Ticks come every 10 seconds and each can fail, so the previous
                            // dialog is dismissed to keep only one on screen.
                            if(alertDialog != null) alertDialog.dismiss();
                            alertDialog = new AlertDialog.Builder(
                                    new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                    .setTitle("上傳失敗")
                                    .setMessage("請重新啟動系統。")
                                    .setPositiveButton("好的", null).show();

                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            // The button exists only after show(), so the colour is set after the
                            // dialog is shown.
                            positiveButton.setTextColor(Color.parseColor("#FFC220"));

                        }else{
                            // A reply without "Error" counts as success, and this sets the sync
                            // flag on the rows sent in jHDR.
                            DBHelper.setSynced(sqLiteDatabase, jHDR);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network failures follow the same single-dialog rule. The rows stay
                        // unsynced and are retried by the next tick.
                        if(alertDialog != null) alertDialog.dismiss();
                        alertDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert))
                                .setTitle("鏈接失敗")
                                .setMessage("請確保已連接路由器。")
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();

                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setTextColor(Color.parseColor("#FFC220"));


                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // For a POST, StringRequest sends these pairs as the form-encoded request body:
                // the JSON rows plus the terminal id.
                Map<String, String>  WholeOrder = new HashMap<String, String>();
                WholeOrder.put("HdrList", jHDR);
                WholeOrder.put("terminal_cn",terminal_id);


                return WholeOrder;
            }

        };
        // The timeout is 10 seconds, one tick, and retries are 0, so a slow server never gets a
        // repeated upload from Volley.
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(10),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }



    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate, so the connection does not outlive the
        // activity.
        unbindService(connService);
        super.onDestroy();
    }

    private final int MSG_TEST = 1;
    /**
     * Counts self-check prints, and the count is included in the line printed after each check.
     */
    private long printCount = 0;

    /**
     * Each call prints a self-check, then a line with the current count, then increments the
     * count. All of this runs on the pool thread, like printSales.
     */
    private void test() {
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    woyouService.printerSelfChecking(null);
                    woyouService.printText(" printed: " + printCount + " bills.\n\n\n\n", null);
                    printCount++;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * On MSG_TEST it prints once and then sends itself MSG_TEST again after 800 ms. Once started,
     * it repeats until that message is removed from the handler.
     */
    Handler handler1 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEST:
                    test();
                    handler1.sendEmptyMessageDelayed(MSG_TEST, 800);
                    break;
            }
        }
    };
}

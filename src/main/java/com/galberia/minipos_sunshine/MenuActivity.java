/*
 * Takes one fee payment for the customer stored in the Cust_Record preferences, using receipt
 * settings and a running counter from Devices_Info. onCreate binds the printer service, fills two
 * discount grids from the database and shows the fee for the current month. Both grids share one
 * selection flag, so at most one discount lowers cust_fees. The pay button writes a sales row,
 * clears the customer record and saves the counter. The print button then prints a receipt with
 * the Doc_Num built by pay and the same field values, and complete, cancel or back returns to
 * PosActivity.
 */
package com.galberia.minipos_sunshine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galberia.minipos_sunshine.Adapter.Menu_Adapter;
import com.galberia.minipos_sunshine.Object.MenuItem_Object;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The payment screen keeps all its state in fields: the click handlers, printResit and the
 * database code read and write the same cust_fees, title, fees_month and Doc_Num.
 */
public class MenuActivity  extends AppCompatActivity {


    Context context;
    DBHelper dbHelper;
    SQLiteDatabase sqLiteDatabase;
    GridView menuGV,gradeGV,otherGV;
    Button  paymentBtn,ordered_payBtn,ordered_printBtn,ordered_completeBtn,ordered_cancelBtn,ordered_otherBtn;
    TextView ordered_TotalTV,ordered_stu_nameTV,ordered_stu_dateTV,menu_feesmonthTV,orderedName_TV,orderedPrice_TV;
    LinearLayout paymentLL,menuLL,prePayLL,afterPayLL;


    Menu_Adapter menu_adapter,menu_adapter2;
    List<MenuItem_Object> menuItem_objectList;
    List<MenuItem_Object> menuItem_objectList2;
    Dialog openPrice_Dialog,other_Dialog;

    SharedPreferences User_Info;
    SharedPreferences Devices_Info;
    SharedPreferences Resit_Settings;
    SharedPreferences cust_record;


    String cust_cn,cust_id,cust_name,fees_month,title;
    String RFormatDate,prefix,Doc_Num,header3,header1,header2,header4,footer1,footer2,item_name;
    String staff_cn;
    String dtl_id;
    String remark = "";
    /**
     * Amount now due. It starts as the stored fee and is lowered by the selected discount's price.
     * On deselect it is read again from preferences. It is also the amount saved and printed.
     */
    Double cust_fees = 0.0;
    /**
     * Number of the receipt being made: the stored counter plus one. It is written back to
     * Devices_Info only when pay is pressed.
     */
    Integer doc_counter;



    /**
     * Read once when the activity object is built, so Sdate, the default RFormatDate and the first
     * fees_month all come from that one moment, even if the screen stays open a long time.
     */
    Date currentTime = Calendar.getInstance().getTime();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat rf = new SimpleDateFormat("yyMMdd");
    /**
     * Two-digit year, a space, then the short month name in the default locale. It is used for the
     * shown and saved month text.
     */
    SimpleDateFormat this_month= new SimpleDateFormat("yy MMM");
    /**
     * TotalAmt and total_round are never changed in this class. They go into the sales row as 0.0.
     */
    Double TotalAmt = 0.0;
    Double total_round = 0.0;

    String Sdate = df.format(currentTime);

    /**
     * A fixed payment method code and an empty reference number, written unchanged into every
     * sales row.
     */
    String payment_method = "1";
    String ref_no ="";



    // Only one discount may be selected at a time
    Boolean isChecked = false;

    /**
     * Characters for the random id suffix: each of the 26 capital letters and the 10 digits
     * appears once, 36 in all.
     */
    char[] chars1 = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();


    StringBuilder sb2 = new StringBuilder();
    Random random2 = new Random();





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Explicit intent with the printer service's package and action. startService keeps it
        // running, and bindService returns at once. woyouService is only set later in connService,
        // so printing just after start can find it null.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(intent);
        bindService(intent, connService, Context.BIND_AUTO_CREATE);
        context = this;
        dbHelper = new DBHelper(MenuActivity.this);
        // A second helper opens the writable database that every query and insert uses. onDestroy
        // closes it.
        sqLiteDatabase = new DBHelper(MenuActivity.this).getWritableDatabase();


        User_Info = getSharedPreferences("User_Info", MODE_PRIVATE);
        Devices_Info = getSharedPreferences("Devices_Info", MODE_PRIVATE);
        cust_record = getSharedPreferences("Cust_Record", MODE_PRIVATE);


        staff_cn = User_Info.getString("cn","");
        cust_cn=cust_record.getString("cn","");
        cust_id=cust_record.getString("id","");
        cust_name=cust_record.getString("name","");
        // The fee is stored as a string. If the record lacks "fees", the "" default makes
        // Double.valueOf throw, so the caller must fill Cust_Record before starting this screen.
        cust_fees=Double.valueOf(cust_record.getString("fees",""));
        // Example: a stored counter of 41 gives 42 here, which shows as "0042" in Doc_Num.
        doc_counter = Devices_Info.getInt("counter",0)+1;
        // If no date string is stored, today's date in yyMMdd is used.
        RFormatDate = Devices_Info.getString("rformatdate", rf.format(currentTime));
        prefix = Devices_Info.getString("resit_prefix","ter1-");
        header1 =  Devices_Info.getString("header1","");
        header2 = Devices_Info.getString("header2","");
        header3 =  Devices_Info.getString("header3","");
        header4 = Devices_Info.getString("header4","");
        footer1 = Devices_Info.getString("footer1","");
        footer2 =  Devices_Info.getString("footer2","");
        item_name = Devices_Info.getString("item","");

        menuGV = findViewById(R.id.menuGV);

        ordered_TotalTV = findViewById(R.id.ordered_totalTV);
        menu_feesmonthTV= findViewById(R.id.menu_feesmonthTV);
        ordered_stu_nameTV = findViewById(R.id.ordered_stu_nameTV);
        ordered_stu_dateTV = findViewById(R.id.ordered_stu_dateTV);
        orderedName_TV = findViewById(R.id.orderedName_TV);
        orderedPrice_TV = findViewById(R.id.orderedPrice_TV);


        paymentBtn = findViewById(R.id.paymentBtn);

        ordered_cancelBtn = findViewById(R.id.ordered_cancelBtn);
        ordered_completeBtn = findViewById(R.id.ordered_completeBtn);
        ordered_payBtn = findViewById(R.id.ordered_payBtn);
        ordered_printBtn = findViewById(R.id.ordered_printBtn);
        ordered_otherBtn = findViewById(R.id.ordered_otherBtn);


        paymentBtn = findViewById(R.id.paymentBtn);
        paymentLL = findViewById(R.id.paymentLL);
        menuLL = findViewById(R.id.menuLL);
        prePayLL = findViewById(R.id.prePayLL);
        afterPayLL = findViewById(R.id.afterPayLL);


        gradeGV = findViewById(R.id.grade_discGV);
        otherGV = findViewById(R.id.other_discGV);



        menuItem_objectList = new ArrayList<MenuItem_Object>();
        menuItem_objectList2 = new ArrayList<MenuItem_Object>();


        ordered_stu_nameTV.setText("學員 : " + cust_name);

        // The default month label and the line title "item - month" are built from the time the
        // activity was created.
        fees_month = this_month.format(currentTime);
        title = item_name + " - " + fees_month;
        orderedName_TV.setText(title);
        // "%.2f" rounds to two decimals: a fee of 150.0 shows as "RM150.00".
        orderedPrice_TV.setText("RM" + String.format("%.2f", cust_fees));
        ordered_TotalTV.setText("總額 : RM" + String.format("%.2f", cust_fees));

        // If a discount query fails, a toast shows the message and the grids keep whatever the
        // lists hold, possibly nothing.
        try {
            getDisc1();
            getDisc2();

        } catch (Exception e) {
            Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }



        // Each adapter holds the same list that the click handlers change. After a change to an
        // item's selected flag, notifyDataSetChanged redraws the grid.
        menu_adapter = new Menu_Adapter(MenuActivity.this, R.layout.menu_item,menuItem_objectList);
        gradeGV.setAdapter(menu_adapter);

        menu_adapter2 = new Menu_Adapter(MenuActivity.this, R.layout.menu_item,menuItem_objectList2);
        otherGV.setAdapter(menu_adapter2);


        // Toggle logic for the first grid. Example: fee 150, tap a 20 discount, and the fee
        // becomes 130 with isChecked true. Tapping another item then only shows a toast. Tapping
        // the same item again restores 150.
        gradeGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                MenuItem_Object menu_item = menuItem_objectList.get(i);

                if(isChecked.equals(false)){
                    if(menu_item.getSelected().equals(false)) {
                        title = item_name + " - " + fees_month;
                        orderedName_TV.setText(title);
                        // The discount price is subtracted directly, so a price larger than the
                        // fee gives a negative amount.
                        cust_fees -= menu_item.getPrice();
                        orderedPrice_TV.setText("RM" + String.format("%.2f", cust_fees));
                        ordered_TotalTV.setText("總額 : RM" + String.format("%.2f", cust_fees));
                        menu_item.setSelected(true);
                        isChecked = true;
                        menu_adapter.notifyDataSetChanged();
                    }
                }else{
                    // With a discount already active, only the item marked selected can be tapped
                    // to undo it. Any other item gets the one-discount message.
                    if(menu_item.getSelected().equals(false)) {
                        Toast.makeText(context, "只能選擇一個折扣", Toast.LENGTH_SHORT).show();
                    }else{
                        title = item_name + " - " + fees_month;
                        orderedName_TV.setText(title);
                        // The fee is read again from preferences instead of adding the price back,
                        // so the original value returns exactly.
                        cust_fees = Double.valueOf(cust_record.getString("fees",""));
                        orderedPrice_TV.setText("RM" + String.format("%.2f", cust_fees));
                        ordered_TotalTV.setText("總額 : RM" + String.format("%.2f", cust_fees));
                        menu_item.setSelected(false);
                        isChecked = false;
                        menu_adapter.notifyDataSetChanged();
                    }
                }

            }
        });

        // Same toggle as the first grid, but it shares the isChecked flag. A discount chosen in
        // either grid blocks selection in both.
        otherGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                MenuItem_Object menu_item = menuItem_objectList2.get(i);

                if(isChecked.equals(false)){
                    if(menu_item.getSelected().equals(false)) {
                        title = item_name + " - " + fees_month;
                        orderedName_TV.setText(title);
                        cust_fees -= menu_item.getPrice();
                        orderedPrice_TV.setText("RM" + String.format("%.2f", cust_fees));
                        ordered_TotalTV.setText("總額 : RM" + String.format("%.2f", cust_fees));
                        menu_item.setSelected(true);
                        isChecked = true;
                        menu_adapter2.notifyDataSetChanged();
                    }
                }else{
                    if(menu_item.getSelected().equals(false)) {
                        Toast.makeText(context, "只能選擇一個折扣", Toast.LENGTH_SHORT).show();
                    }else{
                        title = item_name + " - " + fees_month;
                        orderedName_TV.setText(title);
                        cust_fees = Double.valueOf(cust_record.getString("fees",""));
                        orderedPrice_TV.setText("RM" + String.format("%.2f", cust_fees));
                        ordered_TotalTV.setText("總額 : RM" + String.format("%.2f", cust_fees));
                        menu_item.setSelected(false);
                        isChecked = false;
                        menu_adapter2.notifyDataSetChanged();
                    }
                }

            }
        });


        ordered_stu_dateTV.setText("月份 ："+fees_month);

        // A tap opens a month and year picker. Its result replaces the month label and the title.
        ordered_stu_dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                MonthYearPickerDialog pd = new MonthYearPickerDialog();
                pd.setListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // fees_month becomes the year and the month number exactly as the picker
                        // passes them, separated by a space. It replaces the "yy MMM" text. The
                        // title then puts the month in full-width parentheses.
                        fees_month = year + " "+ monthOfYear ;
                        ordered_stu_dateTV.setText("月份 ： "+fees_month);
                        title = item_name + " - （" + fees_month + "）";
                        orderedName_TV.setText(title);
                    }
                });
                pd.show(getSupportFragmentManager(), "MonthYearPickerDialog");
            }
        });







        // Cancel runs the same path as the back key: the customer record is cleared and
        // PosActivity opens.
        ordered_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Each tap builds a new untitled dialog from setting_dialog that cannot be closed by
        // touching outside it.
        ordered_otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                other_Dialog = new Dialog(context);
                other_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                other_Dialog.setContentView(R.layout.setting_dialog);
                other_Dialog.setTitle("");
                other_Dialog.setCanceledOnTouchOutside(false);
            }
        });



        // Pay switches the panels, builds the receipt number and detail id, inserts one sales row,
        // then clears the customer record and saves the counter.
        ordered_payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                prePayLL.setVisibility(View.GONE);
                afterPayLL.setVisibility(View.VISIBLE);
                // Pay clears the customer record, which a discount tap reads, so the discounts go too.
                menuLL.setVisibility(View.GONE);

                // Example: prefix "ter1-", date string R and counter 42 give "ter1-R-0042".
                Doc_Num = prefix + RFormatDate + "-" + String.format("%04d",doc_counter);

                // Random 4-character suffix for the sales detail id
                for (int i = 0; i < 4; i++) {
                    char c = chars1[random2.nextInt(chars1.length)];
                    sb2.append(c);
                }

                // The detail id is "mdtl", then the date string, then the text in sb2.
                dtl_id = "mdtl" + RFormatDate + sb2.toString();

                // The outer and inner catch both only show the exception message. Processing
                // continues to the toast and preference updates below in either case.
                try {
                    ContentValues newMenu = new ContentValues();
                    newMenu.put(DBHelper.SQL_Sales_ID, dtl_id);
                    newMenu.put(DBHelper.SQL_Sales_Doc_Num, Doc_Num);
                    newMenu.put(DBHelper.SQL_Sales_Title, title);
                    // The amount saved is cust_fees after any discount. The remark column gets the
                    // chosen month text.
                    newMenu.put(DBHelper.SQL_Sales_Final_Amt, cust_fees);
                    newMenu.put(DBHelper.SQL_Sales_Remark, fees_month);
                    newMenu.put(DBHelper.SQL_Sales_Customer, cust_cn);
                    newMenu.put(DBHelper.SQL_Sales_Payment_Method, payment_method);
                    newMenu.put(DBHelper.SQL_Sales_Ref_No, ref_no);
                    newMenu.put(DBHelper.SQL_Sales_Ex_Round, TotalAmt);
                    newMenu.put(DBHelper.SQL_Sales_Total_Round, total_round);
                    newMenu.put(DBHelper.SQL_Sales_Date, Sdate);
                    newMenu.put(DBHelper.SQL_Sales_Person, staff_cn);
                    // New sales rows are written with the sync column set to 0.
                    newMenu.put(DBHelper.SQL_Sync, 0);
                    try {
                        sqLiteDatabase.insert(DBHelper.SQL_Sales_Table, null, newMenu);
                    } catch (Exception e) {
                        Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                Toast.makeText(context, "支付完成", Toast.LENGTH_SHORT).show();
                // commit writes synchronously, so the record is empty before anything reads it
                // again.
                SharedPreferences.Editor cust_client_editor =cust_record.edit();
                cust_client_editor.clear();
                cust_client_editor.commit();

                // The counter is saved as the number just used, so the next payment screen starts
                // at that value plus one.
                SharedPreferences.Editor update_counter = Devices_Info.edit();
                update_counter.putInt("counter",doc_counter);
                update_counter.commit();


            }
        });


        // Printing reuses the fields that pay set, and printResit exits with a toast if the
        // printer service is not bound.
        ordered_printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    printResit();
                } catch(Exception e){
                    Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }
            }
        });


        // Complete empties the customer record and starts PosActivity with NEW_TASK and
        // CLEAR_TASK. This removes the existing task's activities, this one included.
        ordered_completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor cust_client_editor =cust_record.edit();
                cust_client_editor.clear();
                cust_client_editor.commit();
                Intent PosIntent = new Intent(context, PosActivity.class);
                PosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(PosIntent);

            }
        });




    }


    /**
     * Checks the service binding, then queues the whole receipt on the ThreadPoolManager, so the
     * remote printer calls run off the UI thread. Results come back through one shared callback.
     */
    public void printResit()
    {
        if (woyouService == null) {
            Toast.makeText(context, "印表機未連接", Toast.LENGTH_SHORT).show();
            return;
        }
        // The printer service calls these methods on a binder thread, so any toast is posted
        // through runOnUiThread.
        final ICallback callback = new ICallback.Stub()
        {
            @Override
            public void onRunResult(final boolean isSuccess) throws RemoteException
            {
            }

            @Override
            public void onReturnString(final String result) throws RemoteException
            {
                System.out.println("printlength:" + result);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getBaseContext(), "printlength:" + result, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onRaiseException(int code, final String msg) throws RemoteException
            {
                System.out.println("onRaiseException: " + msg);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // Each call sends one printing step in order. A RemoteException stops the remaining steps,
        // and only its stack trace is printed.
        ThreadPoolManager.getInstance().executeTask(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // ESC E 1: bold on
                    woyouService.sendRAWData(new byte[]{0x1b,0x45,(byte)0x01}, callback);
                    woyouService.setAlignment(1, callback);
                    // The four header lines print at size 20, and the rest of the receipt prints
                    // at size 30.
                    woyouService.printTextWithFont(header1+"\n", "", 20, callback);
                    woyouService.printTextWithFont(header2+"\n", "", 20, callback);
                    woyouService.printTextWithFont(header3+"\n", "", 20, callback);
                    woyouService.printTextWithFont(header4+"\n", "", 20, callback);
                    woyouService.lineWrap(1, callback);
                    woyouService.printTextWithFont("-------------------------\n", "", 30, callback);
                    woyouService.setAlignment(0, callback);
                    woyouService.printTextWithFont("Student : "+cust_name+"\n", "", 30, callback);
                    woyouService.printTextWithFont("No. : "+Doc_Num+"\n", "", 30, callback);
                    woyouService.printTextWithFont("Date: "+Sdate+"\n", "", 30, callback);
                    woyouService.printTextWithFont("Remark: "+fees_month+"\n", "", 30, callback);
                    woyouService.setAlignment(1, callback);
                    woyouService.lineWrap(1, callback);
                    woyouService.printTextWithFont("-------------------------\n", "", 30, callback);
                    woyouService.lineWrap(1,callback);
                    woyouService.setAlignment(0,callback);
                    // Three columns with widths 19, 1 and 10, 30 in total, using alignment values
                    // 0, 1 and 2.
                    woyouService.printColumnsText(new String[]{"Item","","Amount"},new int[]{19,1,10},new int[]{0,1,2}, callback);
                    woyouService.printTextWithFont(title+'\n', "", 30, callback);
                    woyouService.lineWrap(1,callback);
                    woyouService.setAlignment(2,callback);
                    woyouService.printTextWithFont("RM" + String.format("%.2f", cust_fees) + "\n", "", 30, callback);
                    woyouService.setAlignment(0,callback);
                    woyouService.setAlignment(1, callback);
                    woyouService.printTextWithFont("-------------------------\n", "", 30, callback);
                    woyouService.setAlignment(0,callback);
                    woyouService.printTextWithFont("Total", "", 30, callback);
                    woyouService.lineWrap(1,callback);
                    woyouService.setAlignment(2,callback);
                    woyouService.printTextWithFont("RM" + String.format("%.2f", cust_fees) + "\n", "", 30, callback);
                    woyouService.lineWrap(1,callback);
                    woyouService.setAlignment(1, callback);
                    woyouService.printTextWithFont(footer1+"\n", "", 30, callback);
                    // footer2 has no trailing newline. lineWrap(4) then feeds four lines before
                    // the last rule.
                    woyouService.printTextWithFont(footer2, "", 30, callback);
                    woyouService.lineWrap(4, callback);
                    woyouService.printTextWithFont("--------------------------\n", "", 30, callback);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set by connService when the bind completes and reset to null on disconnect. printResit reads
     * it as its connection test.
     */
    private IWoyouService woyouService;

    private ServiceConnection connService = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            woyouService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            woyouService = IWoyouService.Stub.asInterface(service);

        }
    };

    private final int MSG_TEST = 1;
    private long printCount = 0;
    /**
     * When MSG_TEST arrives, test runs and the same message is posted again 800 ms later. Once
     * started, it repeats until the message is removed.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_TEST)
            {
                test();
                handler.sendEmptyMessageDelayed(MSG_TEST,800);
            }

        }
    };

    /**
     * Runs a printer self-check and prints the current count on a pool thread. printCount goes up
     * only when both calls return without a RemoteException.
     */
    private void test()
    {
        ThreadPoolManager.getInstance().executeTask(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    woyouService.printerSelfChecking(null);
                    woyouService.printText(" printed: " +printCount+" bills.\n\n\n\n", null);
                    printCount ++;
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Rebuilds the first grid's list from discount rows of type '1'. It reads columns 1, 2 and 3
     * by position as name, price and month, so it depends on the table's column order. Clearing
     * first keeps repeat loads from adding duplicates. No rows leaves the list empty.
     */
    public void getDisc1() {
        menuItem_objectList.clear();

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + DBHelper.SQL_Disc_Table+" WHERE " + DBHelper.SQL_Disc_Type+" = '1'" , null);

        // The first moveToNext lands on row one, and the do-while then reads each row until the
        // cursor is used up.
        if (cursor.moveToNext()) {
            do {
                MenuItem_Object menuItem_object = new MenuItem_Object();
                menuItem_object.setName(cursor.getString(1));
                menuItem_object.setPrice(cursor.getDouble(2));
                menuItem_object.setMonth(cursor.getString(3));
                menuItem_object.setSelected(false);

                menuItem_objectList.add(menuItem_object);
            } while (cursor.moveToNext());
        }
        cursor.close();


    }

    /**
     * Same load as getDisc1, for discount rows of type '2' into the second grid's list.
     */
    public void getDisc2() {
        menuItem_objectList2.clear();

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + DBHelper.SQL_Disc_Table+" WHERE " + DBHelper.SQL_Disc_Type+" = '2'" , null);

        if (cursor.moveToNext()) {
            do {
                MenuItem_Object menuItem_object = new MenuItem_Object();
                menuItem_object.setName(cursor.getString(1));
                menuItem_object.setPrice(cursor.getDouble(2));
                menuItem_object.setMonth(cursor.getString(3));
                menuItem_object.setSelected(false);

                menuItem_objectList2.add(menuItem_object);
            } while (cursor.moveToNext());
        }
        cursor.close();


    }


    /**
     * Clears the customer record, opens PosActivity flagged NO_HISTORY and finishes this activity,
     * so back does not return to this payment.
     */
    @Override
    public void onBackPressed() {

        SharedPreferences.Editor cust_client_editor =cust_record.edit();
        cust_client_editor.clear();
        cust_client_editor.commit();
        Intent intent = new Intent(context, PosActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    /**
     * Unbinds the printer service and closes the database before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unbindService(connService);
        sqLiteDatabase.close();
        super.onDestroy();
    }

}

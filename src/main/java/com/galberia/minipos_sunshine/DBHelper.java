/*
 * Defines the app's local SQLite schema of four tables (users, sales headers, customers,
 * discounts) and a helper that flags uploaded sales. Table and column names live in public static
 * strings, which other code concatenates into queries. onCreate builds every table from these
 * strings once, when the database file is first made. Sales rows carry a Sync column: the upload
 * path reads it and setSynced writes it, recording which headers the server has accepted.
 */
package com.galberia.minipos_sunshine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onCreate only when the database file is new, and onUpgrade when this
     * number exceeds the stored one. Edits to onCreate therefore reach installed copies only with
     * a higher version and matching onUpgrade statements; onUpgrade below is empty.
     */
    private static final int DB_VERSION = 1;
    public static final String DB_NAME = "minipos_sunshine.db";



    public static String SQL_Col_Num = "Col_Num";
    /**
     * Shared with the upload code: getDtlSync selects sales rows whose Sync is '0', and setSynced
     * writes '1'.
     */
    public static String SQL_Sync = "Sync";

    public static String SQL_User_Table = "User_Table";
    public static String SQL_ID = "ID";
    public static String SQL_Name = "Name";
    public static String SQL_Pass = "Pass";

    public static String SQL_Sales_Table = "Sales_Table";
    public static String SQL_Sales_ID = "Sales_ID";
    public static String SQL_Sales_Title = "Title";
    public static String SQL_Sales_Doc_Num = "Doc_Num";
    public static String SQL_Sales_Remark = "Remark";
    public static String SQL_Sales_Customer = "Cust";
    public static String SQL_Sales_Payment_Method = "Payment_Method";
    public static String SQL_Sales_Ref_No = "Ref_No";
    public static String SQL_Sales_Final_Amt = "Final_Amt";
    public static String SQL_Sales_Ex_Round = "Ex_Round";
    public static String SQL_Sales_Total_Round = "Total_Round";
    public static String SQL_Sales_Date = "Sales_Date";
    public static String SQL_Sales_Person = "Sales_Person";
    public static String SQL_Sales_Dtl = "Sales_Dtl";

    public static String SQL_Cust_Table = "Cust_Table";
    public static String SQL_Cust_ID = "Cust_ID";
    public static String SQL_Cust_CN = "Cust_CN";
    public static String SQL_Cust_Fees = "Fees";
    public static String SQL_Cust_Card = "Card";
    public static String SQL_Cust_Name = "Name";

    public static String SQL_Disc_Table = "Disc_Table";
    public static String SQL_Disc_Type = "Type";
    public static String SQL_Disc_Name = "Name";
    public static String SQL_Disc_Price = "Price";
    public static String SQL_Disc_Month = "Month";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Like every table here, all columns are VARCHAR with no key or uniqueness constraint, so
        // the same ID can be stored more than once.
        String create_user_table = "CREATE TABLE " + SQL_User_Table + "(" +
                SQL_ID + " VARCHAR , " +
                SQL_Name + " VARCHAR , " +
                SQL_Pass + " VARCHAR);";

        db.execSQL(create_user_table);

        // Amounts and dates are kept as text. Column order here fixes the positions getDtlSync
        // reads by index: Sales_ID 0, Doc_Num 1, Title 2 and so on up to Sales_Person 11, then
        // Sales_Dtl 12 and Sync 13. The constants above list Title before Doc_Num, so change
        // neither order without updating those index reads.
        String create_sa_hdr_table = "CREATE TABLE " + SQL_Sales_Table + "(" +
                SQL_Sales_ID+ " VARCHAR , " +
                SQL_Sales_Doc_Num + " VARCHAR , " +
                SQL_Sales_Title + " VARCHAR , " +
                SQL_Sales_Remark + " VARCHAR , " +
                SQL_Sales_Customer + " VARCHAR , " +
                SQL_Sales_Payment_Method + " VARCHAR , " +
                SQL_Sales_Ref_No + " VARCHAR , " +
                SQL_Sales_Final_Amt + " VARCHAR , " +
                SQL_Sales_Ex_Round + " VARCHAR , " +
                SQL_Sales_Total_Round + " VARCHAR , " +
                SQL_Sales_Date + " VARCHAR , " +
                SQL_Sales_Person + " VARCHAR , " +
                SQL_Sales_Dtl + " VARCHAR , " +
                SQL_Sync + " VARCHAR);";

        db.execSQL(create_sa_hdr_table);

        // checkCust reads these columns by position too: Cust_ID 0, Cust_CN 1, Fees 2, Card 3,
        // Name 4.
        String create_cust_table = "CREATE TABLE " + SQL_Cust_Table + "(" +
                SQL_Cust_ID + " VARCHAR , " +
                SQL_Cust_CN+ " VARCHAR , " +
                SQL_Cust_Fees + " VARCHAR , " +
                SQL_Cust_Card + " VARCHAR , " +
                SQL_Cust_Name + " VARCHAR);";

        db.execSQL(create_cust_table);

        String create_disc_table = "CREATE TABLE " + SQL_Disc_Table + "(" +
                SQL_Disc_Type+ " VARCHAR , " +
                SQL_Disc_Name + " VARCHAR , " +
                SQL_Disc_Price + " VARCHAR , " +
                SQL_Disc_Month + " VARCHAR);";

        db.execSQL(create_disc_table);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Marks as synced the sales whose IDs are in the uploaded header list, so that a sale stored
     * while the upload was under way stays unsynced and goes with the next one.
     */
    public static void setSynced(SQLiteDatabase db, String jHDR) {
        // A string that is not a JSON array, or an entry without an "ID" key, throws and ends the
        // loop; rows updated before that keep their '1'. For "[]" nothing runs.
        try {
            JSONArray sent = new JSONArray(jHDR);
            for (int i = 0; i < sent.length(); i++) {
                // The ID is bound as a parameter, and with no unique constraint every row holding
                // that ID is flagged. For example, [{"ID":"A"},{"ID":"B"}] runs two updates.
                db.execSQL("UPDATE " + SQL_Sales_Table + " SET " + SQL_Sync + " ='1' WHERE " + SQL_Sales_ID + " =?",
                        new Object[]{sent.getJSONObject(i).getString("ID")});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

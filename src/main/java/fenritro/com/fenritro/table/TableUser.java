/*
 * Stores customer records in a local SQLite table of 27 text columns named by the constants below,
 * plus an autoincrement _id. A helper creates the table from TABLE_CREATE and, on a version
 * change, drops it and recreates it empty. open must run before any read or write, and close
 * after. Inserts add a row, while updates and filtered selects match on customer_id. The public
 * column constants let callers read the returned cursors by name.
 */
package fenritro.com.fenritro.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TableUser {

    /**
     * Inserts, queries and the upgrade drop use this constant, while creation uses the literal in
     * TABLE_CREATE, so the two names must stay equal.
     */
    private static final String TABLE_NAME = "table_fenritro_user";

    /**
     * Null until open is called, so every other method depends on open having run first.
     */
    private SQLiteDatabase db;
/*======================column in table=============================*/

    public static final String ID = "id";

    /**
     * Key used by update_where_user_id and select_all_where_user_id; it is a separate column from
     * both id and _id.
     */
    public static final String CUSTOMER_ID = "customer_id";
    public static final String CUSTOMER_NAME = "customer_name";
    public static final String CUSTOMER_TYPE_ID = "customer_type_id";
    public static final String CUSTOMER_TYPE_UID = "customer_type_uid";
    /**
     * Declared among the customer columns but placed last in the table and in each projection, so
     * its cursor index is 26.
     */
    public static final String CUSTOMER_TYPE_NAME = "customer_type_name";
    public static final String CUSTOMER_COMPANY = "customer_company";
    public static final String CUSTOMER_GSTN = "customer_gstn";
    public static final String CUSTOMER_EMAIL = "customer_email";
    public static final String CUSTOMER_PASSWORD = "customer_password";
    public static final String CUSTOMER_CONTACT_NO = "customer_contact_no";
    public static final String CUSTOMER_ADDRESS = "customer_address";
    public static final String CUSTOMER_CITY = "customer_city";
    public static final String CUSTOMER_STATE = "customer_state";
    public static final String CUSTOMER_COUNTRY = "customer_country";
    public static final String CUSTOMER_POSTAL_CODE = "customer_postal_code";
    public static final String CUSTOMER_PROFILE = "customer_profile";
    /**
     * Longitude and latitude are kept as text, like every other column in this table.
     */
    public static final String CUSTOMER_LONGITUDE = "customer_longitude";
    public static final String CUSTOMER_LATITUDE = "customer_latitude";
    public static final String CUSTOMER_CREATED_DATE = "customer_created_date";
    public static final String CUSTOMER_UPDATE_DATE = "customer_update_date";
    public static final String CUSTOMER_STATUS = "customer_status";
    /*======================column in table=============================*/

    public static final String FORGOT_KEY = "forgot_key";
    /**
     * These four columns and STATE_NAME belong to the same table row as the customer columns and
     * are written and read by the same methods.
     */
    public static final String FORGOT_START_TIME = "forgot_start_time";
    public static final String FORGOT_END_TIME = "forgot_end_time";
    public static final String FORGOT_STATUS = "forgot_status";

    /**
     * Stored after the forgot columns and before CUSTOMER_TYPE_NAME, at cursor index 25.
     */
    public static final String STATE_NAME = "state_name";

    /**
     * The autoincrement primary key is not in any projection here, so cursors from this class
     * never contain it.
     */
    private static final String KEY_ROWID = "_id";





    /**
     * A database file separate from the cart's, so each table lives in its own file with its own
     * version.
     */
    private static final String DATABASE_NAME = "db_fenritro_user";

    /**
     * Raising this runs onUpgrade, which deletes every stored user row.
     */
    private static final int DATABASE_VERSION = 1;
    private DatabaseHelper dbhelper;
    private static class DatabaseHelper extends SQLiteOpenHelper{

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try{
                // TABLE_CREATE is declared at the bottom, but because it is built only from
                // literals it is a compile-time constant and is ready here whatever the order.
                db.execSQL(TABLE_CREATE);
            }catch (Exception e){
                // A failed create is only printed, leaving later inserts and queries without a
                // table.
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public TableUser(Context context){

        // Building the helper opens nothing; the file is only touched when open calls
        // getWritableDatabase.
        dbhelper = new DatabaseHelper(context);
    }

    public TableUser open() {

        // The first call creates the database file and runs onCreate.
        db = dbhelper.getWritableDatabase();
        return this;
    }

    public void close(){

        // After close, the same instance needs open again before any further call.
        db.close();
    }

    /*=====================================================insert function======================================================*/
    public long insertData(String id, String customerId, String customerName, String customerTypeId, String customerTypeUid, String customerCompany, String customerGstn, String customerEmail, String customerPassword, String customerContactNo, String customerAddress, String customerCity, String customerState, String customerCountry, String customerPostalCode, String customerProfile, String customerLongitude, String customerLatitude, String customerCreatedDate, String customerUpdateDate, String customerStatus, String forgotKey, String forgotStartTime, String forgotEndTime, String forgotStatus, String stateName, String customerTypeName) {
        // Each argument goes to the column of the same name, so argument order must match the
        // parameter list exactly. A null argument is stored as SQL NULL.
        ContentValues initialValues = new ContentValues();
        initialValues.put(ID, id);
        initialValues.put(CUSTOMER_ID, customerId);
        initialValues.put(CUSTOMER_NAME, customerName);
        initialValues.put(CUSTOMER_TYPE_ID, customerTypeId);
        initialValues.put(CUSTOMER_TYPE_UID, customerTypeUid);
        initialValues.put(CUSTOMER_COMPANY, customerCompany);
        initialValues.put(CUSTOMER_GSTN, customerGstn);
        initialValues.put(CUSTOMER_EMAIL, customerEmail);
        initialValues.put(CUSTOMER_PASSWORD, customerPassword);
        initialValues.put(CUSTOMER_CONTACT_NO, customerContactNo);
        initialValues.put(CUSTOMER_ADDRESS, customerAddress);
        initialValues.put(CUSTOMER_CITY, customerCity);
        initialValues.put(CUSTOMER_STATE, customerState);
        initialValues.put(CUSTOMER_COUNTRY, customerCountry);
        initialValues.put(CUSTOMER_POSTAL_CODE, customerPostalCode);
        initialValues.put(CUSTOMER_PROFILE, customerProfile);
        initialValues.put(CUSTOMER_LONGITUDE, customerLongitude);
        initialValues.put(CUSTOMER_LATITUDE, customerLatitude);
        initialValues.put(CUSTOMER_CREATED_DATE, customerCreatedDate);
        initialValues.put(CUSTOMER_UPDATE_DATE, customerUpdateDate);
        initialValues.put(CUSTOMER_STATUS, customerStatus);
        initialValues.put(FORGOT_KEY, forgotKey);
        initialValues.put(FORGOT_START_TIME, forgotStartTime);
        initialValues.put(FORGOT_END_TIME, forgotEndTime);
        initialValues.put(FORGOT_STATUS, forgotStatus);
        initialValues.put(STATE_NAME, stateName);
        initialValues.put(CUSTOMER_TYPE_NAME, customerTypeName);
        // Returns the new row id. insertOrThrow throws SQLException on failure, so -1 is never
        // returned, and nothing stops a second row with the same customer_id.
        return db.insertOrThrow(TABLE_NAME, null, initialValues);
    }
    /*=====================================================insert function ends==================================================*/



    /*=====================================================update fuction======================================================*/
    public boolean update_where_user_id(String id, String customerId, String customerName, String customerTypeId, String customerTypeUid, String customerCompany, String customerGstn, String customerEmail, String customerPassword, String customerContactNo, String customerAddress, String customerCity, String customerState, String customerCountry, String customerPostalCode, String customerProfile, String customerLongitude, String customerLatitude, String customerCreatedDate, String customerUpdateDate, String customerStatus, String forgotKey, String forgotStartTime, String forgotEndTime, String forgotStatus, String stateName, String customerTypeName) {
        // All 27 columns are rewritten, customer_id included, so passing null for any field clears
        // it.
        ContentValues args = new ContentValues();
        args.put(ID, id);
        args.put(CUSTOMER_ID, customerId);
        args.put(CUSTOMER_NAME, customerName);
        args.put(CUSTOMER_TYPE_ID, customerTypeId);
        args.put(CUSTOMER_TYPE_UID, customerTypeUid);
        args.put(CUSTOMER_COMPANY, customerCompany);
        args.put(CUSTOMER_GSTN, customerGstn);
        args.put(CUSTOMER_EMAIL, customerEmail);
        args.put(CUSTOMER_PASSWORD, customerPassword);
        args.put(CUSTOMER_CONTACT_NO, customerContactNo);
        args.put(CUSTOMER_ADDRESS, customerAddress);
        args.put(CUSTOMER_CITY, customerCity);
        args.put(CUSTOMER_STATE, customerState);
        args.put(CUSTOMER_COUNTRY, customerCountry);
        args.put(CUSTOMER_POSTAL_CODE, customerPostalCode);
        args.put(CUSTOMER_PROFILE, customerProfile);
        args.put(CUSTOMER_LONGITUDE, customerLongitude);
        args.put(CUSTOMER_LATITUDE, customerLatitude);
        args.put(CUSTOMER_CREATED_DATE, customerCreatedDate);
        args.put(CUSTOMER_UPDATE_DATE, customerUpdateDate);
        args.put(CUSTOMER_STATUS, customerStatus);
        args.put(FORGOT_KEY, forgotKey);
        args.put(FORGOT_START_TIME, forgotStartTime);
        args.put(FORGOT_END_TIME, forgotEndTime);
        args.put(FORGOT_STATUS, forgotStatus);
        args.put(STATE_NAME, stateName);
        args.put(CUSTOMER_TYPE_NAME, customerTypeName);
        // Matches every row with this customer_id and returns true when at least one changed; it
        // returns false when no matching user has been inserted yet.
        return db.update(TABLE_NAME, args, CUSTOMER_ID + "=?" , new String[]{customerId}) > 0;
    }

    /*=====================================================update fuction ends=================================================*/

/*===================================================select * from table function===========================================*/

    public Cursor select_all(){

        // The projection order fixes cursor indexes: ID is 0, CUSTOMER_ID is 1, STATE_NAME is 25
        // and CUSTOMER_TYPE_NAME is 26.
        return db.query(TABLE_NAME, new String[]{ID, CUSTOMER_ID, CUSTOMER_NAME, CUSTOMER_TYPE_ID, CUSTOMER_TYPE_UID, CUSTOMER_COMPANY, CUSTOMER_GSTN, CUSTOMER_EMAIL, CUSTOMER_PASSWORD, CUSTOMER_CONTACT_NO, CUSTOMER_ADDRESS, CUSTOMER_CITY, CUSTOMER_STATE, CUSTOMER_COUNTRY, CUSTOMER_POSTAL_CODE, CUSTOMER_PROFILE, CUSTOMER_LONGITUDE, CUSTOMER_LATITUDE, CUSTOMER_CREATED_DATE, CUSTOMER_UPDATE_DATE, CUSTOMER_STATUS, FORGOT_KEY, FORGOT_START_TIME, FORGOT_END_TIME, FORGOT_STATUS, STATE_NAME, CUSTOMER_TYPE_NAME
        }, null, null, null, null, null);
    }

    public Cursor select_all_where_user_id(String customerId){

        // Same projection as select_all, filtered by customer_id. The distinct flag returns fully
        // identical rows only once.
        return db.query(true, TABLE_NAME, new String[]{ID, CUSTOMER_ID, CUSTOMER_NAME, CUSTOMER_TYPE_ID, CUSTOMER_TYPE_UID, CUSTOMER_COMPANY, CUSTOMER_GSTN, CUSTOMER_EMAIL, CUSTOMER_PASSWORD, CUSTOMER_CONTACT_NO, CUSTOMER_ADDRESS, CUSTOMER_CITY, CUSTOMER_STATE, CUSTOMER_COUNTRY, CUSTOMER_POSTAL_CODE, CUSTOMER_PROFILE, CUSTOMER_LONGITUDE, CUSTOMER_LATITUDE, CUSTOMER_CREATED_DATE, CUSTOMER_UPDATE_DATE, CUSTOMER_STATUS, FORGOT_KEY, FORGOT_START_TIME, FORGOT_END_TIME, FORGOT_STATUS, STATE_NAME, CUSTOMER_TYPE_NAME}, CUSTOMER_ID + "=?", new String[]{customerId}, null, null, null, null);
    }

/*===================================================select * from table function function  ends==========================*/

    public boolean delete_all(){
        // Returns false when the table was already empty, since no rows were deleted.
        return db.delete(TABLE_NAME,null,null) > 0;
    }



    /**
     * The column names here must match the constants above. Renaming a constant without changing
     * this literal makes inserts and queries fail on an unknown column.
     */
    private static final String TABLE_CREATE =
            "create table table_fenritro_user (_id integer primary key autoincrement,"
                    + " id text,"
                    + " customer_id text,"
                    + " customer_name text,"
                    + " customer_type_id text,"
                    + " customer_type_uid text,"
                    + " customer_company text,"
                    + " customer_gstn text,"
                    + " customer_email text,"
                    + " customer_password text,"
                    + " customer_contact_no text,"
                    + " customer_address text,"
                    + " customer_city text,"
                    + " customer_state text,"
                    + " customer_country text,"
                    + " customer_postal_code text,"
                    + " customer_profile text,"
                    + " customer_longitude text,"
                    + " customer_latitude text,"
                    + " customer_created_date text,"
                    + " customer_update_date text,"
                    + " customer_status text,"
                    + " forgot_key text,"
                    + " forgot_start_time text,"
                    + " forgot_end_time text,"
                    + " forgot_status text,"
                    + " state_name text,"
                    + " customer_type_name text" +
                    ")";

}

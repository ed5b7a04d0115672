/*
 * Keeps a local SQLite cart of product ids and quantities, both stored as text, behind a helper
 * that creates the table on first use and drops and recreates it on a version change. open must be
 * called before any query or change and close afterwards, since every method uses the database
 * opened there. Rows are matched by product id, which has no unique constraint, so updates and
 * deletes act on every row with that id.
 */
package fenritro.com.fenritro.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHandlerCart {
    private static final String TABLE_NAME = "table_fenritro_cart";
    private SQLiteDatabase db;

    private static final String KEY_ROWID = "_id";
    private static final String PRODUCT_ID = "productid";
    private static final String PRODUCT_QUANTITY = "productquantity";
    private static final String DATABASE_NAME = "db_fenritro_cart";
    private static final String TABLE_CREATE =
            "create table table_fenritro_cart (_id integer primary key autoincrement,"
                    + " productid text,"
                    + " productquantity text" +
                    ")";
    private static final int DATABASE_VERSION = 1;
    private DatabaseHelper dbhelper;
    private static class DatabaseHelper extends SQLiteOpenHelper{
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try{
                // Creation errors are only printed, so a failed create leaves the database without
                // the cart table.
                db.execSQL(TABLE_CREATE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // A version change deletes every cart row before the empty table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public DataHandlerCart(Context context){

        dbhelper = new DatabaseHelper(context);
    }
    public DataHandlerCart open() {

        db = dbhelper.getWritableDatabase();
        return this;
    }
    public void close(){

        db.close();
    }
    public boolean insertData(String productId,String quantity) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(PRODUCT_ID,productId);
        initialValues.put(PRODUCT_QUANTITY,quantity);
        // insertOrThrow throws on failure instead of returning -1. A new row id is positive, so
        // true means the row was inserted, and the same product id can be inserted twice.
        return db.insertOrThrow(TABLE_NAME, null, initialValues) > 0;
    }
    public boolean updatedataAccProductid(String productId,String productQuantity){
        ContentValues args = new ContentValues();
        args.put(PRODUCT_ID,productId);
        args.put(PRODUCT_QUANTITY,productQuantity);
        // True when at least one row with this product id changed; false when the product is not
        // in the cart.
        return db.update(TABLE_NAME, args, PRODUCT_ID + "=?" , new String[]{productId}) > 0;
    }

    public Cursor returnAllData() {
        return db.query(TABLE_NAME, new String[]{PRODUCT_ID,PRODUCT_QUANTITY}
                , null, null, null, null, null); }

    public Cursor returnAccordingProductId(String productId)
    {
        // The distinct query returns rows with equal product id and quantity only once.
        return  db.query(true, TABLE_NAME , new String[]{PRODUCT_ID,PRODUCT_QUANTITY}, PRODUCT_ID + "=?" , new String[]{productId}, null,null,null,null);

    }
    public Cursor returnDataAccId(String id){

        // Looks up by the autoincrement _id, not by product id, and is the only query here that
        // includes _id.
        return db.query(true, TABLE_NAME, new String[]{KEY_ROWID, PRODUCT_ID, PRODUCT_QUANTITY}, KEY_ROWID + "=?" , new String[]{id},null,null, null, null);
    }

    public Cursor returnProductId(){
        return db.query(TABLE_NAME, new String[]{PRODUCT_ID,PRODUCT_QUANTITY}
                ,null, null, null, null, null);
    }
    public boolean deleteRow(String productId) {
        return db.delete(TABLE_NAME, PRODUCT_ID  + "=?", new String[]{productId}) > 0;
    }

    public boolean delete_all(){
        // Returns false when the cart was already empty, since no rows were deleted.
        return db.delete(TABLE_NAME,null,null) > 0;
    }

}

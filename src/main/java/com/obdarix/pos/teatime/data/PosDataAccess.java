/*
 * Reads and writes the point-of-sale SQLite data: products, categories, promotions, sales with
 * their line items, payment modes, stock items and a tmpproduct staging table of product units.
 * Each method fetches a database from DatabaseProvider, maps cursor columns by position onto model
 * objects, and on an exception usually prints it and returns what it has, often an empty list or a
 * default object. All methods but existsRecord lock the interned literal "Lock", and nested calls
 * re-enter it. Staging comes first: upsertTmpProduct or saveTmpProductUnits fill tmpproduct,
 * getStockShortages reads it, and clearTmpProducts or deleteTmpProduct empty it.
 */
package com.obdarix.pos.teatime.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obdarix.pos.teatime.database.DatabaseProvider;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Category;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.model.Totals;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.Logger;

import java.util.ArrayList;

/**
 * Instances carry no state beyond three table-name strings, so any number can be created. Mutual
 * exclusion comes from the shared "Lock" monitor, not from the instance: a string literal is
 * interned, so every instance and both static methods lock the same object.
 */
public class PosDataAccess {

    /**
     * Table names for some statements: saleTable is spliced into both sale inserts and
     * saleItemTable into the item read-back. Other queries spell their table names inline, so
     * renaming a table means changing those strings too.
     */
    private String productTable = "product";
    private String saleTable = "sale";
    private String saleItemTable = "sale_item";

    /**
     * Returns the product's Name, or "" when no row matches or the query throws. A non-null db is
     * used as given and never closed here, which lets getPromoProducts and
     * getPromoProductsByActive pass in their open connection mid-loop. With null it fetches one
     * from DatabaseProvider.
     */
    public static String getProductName(SQLiteDatabase db,
                                        int i_id) {
        // Being static does not give it a separate lock: the same interned literal serializes it
        // with every instance method.
        synchronized ("Lock") {
            String productName = "";

            try {
                if (db == null)
                    db = DatabaseProvider.getDatabase();
                String query = "SELECT Name FROM product WHERE product_id = "
                        + i_id;

                Cursor cursor = db.rawQuery(query, null);
                // Only the first matching row's Name is used.
                if (cursor.moveToFirst()) {
                    productName = cursor.getString(0);

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return productName;
        }
    }

    /**
     * Unlike getProductName, it always obtains its own connection and closes it in finally, so it
     * cannot be handed a caller's db. Returns "" when nothing matches or on error.
     */
    public static String getCategoryName(int i_id) {
        synchronized ("Lock") {
            String catName = "";
            SQLiteDatabase db = null;

            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT Name FROM ctg WHERE ctg_id = "
                        + i_id;

                Cursor cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    catName = cursor.getString(0);

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return catName;
        }
    }

    /* ************************************************ PRODUCT *****************************************************************/

    public ArrayList<Product2> getProductsWithItems() {
        // Lists products that have at least one prod_item row. The inner join drops products
        // without items, and DISTINCT collapses the repeated product rows the join yields when a
        // product has several items. Returns an empty list when there are none or the query fails.
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();

            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();
                // The twenty selected columns are read back by position 0 to 19 below, so adding
                // or reordering a column here means shifting every index that follows it.
                String query = "SELECT DISTINCT p.product_id,p.code,p.name,p.description,p.image,p.price,p.hsn_master_id,p.hsn_code,p.tax_percent," +
                        "p.cgst,p.sgst,p.igst,p.promo_id,p.active,p.cpp,p.is_combo,p.ctg_id,p.items_per_pack,p.stock,p.exp_date" +
                        "  FROM product p join prod_item po ON po.product_id=p.product_id";
                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        product.id = cursor.getInt(0);
                        product.barcode = cursor.getString(1);
                        product.name = cursor.getString(2);
                        product.description = cursor.getString(3);
                        product.image = cursor.getString(4);
                        product.price = cursor.getString(5);
                        product.hsnMasterId = cursor.getInt(6);
                        product.hsnCode = cursor.getString(7);
                        product.taxPercent = cursor.getString(8);
                        product.cgst = cursor.getString(9);
                        product.sgst = cursor.getString(10);
                        product.igst = cursor.getString(11);
                        product.promoId = cursor.getInt(12);
                        product.active = cursor.getString(13);
                        product.cpp = cursor.getString(14);
                        product.isCombo = cursor.getString(15);
                        product.categoryId = cursor.getInt(16);
                        product.itemsPerPack = cursor.getInt(17);
                        product.stock = cursor.getString(18);
                        product.expiryDate = cursor.getString(19);

                        // mrp and netPrice start equal to the list price, so a product
                        // read here carries no discount.
                        product.mrp = product.price;
                        product.netPrice = product.price;
                        product.discount = "0";

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Returns active bill-level promos that a bill of this amount qualifies for. elig_min_amount
     * must not exceed the amount, and a flat-off promo also needs promo_max_disc no larger than
     * the amount; every other promo passes that second test through the 1 = 1 branch. For amount
     * 500, a flat promo with max discount 600 is left out, and a percentage promo with minimum 300
     * is kept.
     */
    public ArrayList<Promo> getEligiblePromos(double amount) {
        synchronized ("Lock") {
            ArrayList<Promo> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                // The double is appended as Java's text form, so 500 becomes 500.0 inside the SQL.
                String query = "SELECT promo_id,promo_name,promo_code,promo_disc,promo_max_disc,is_flat_off,elig_min_amount,elig_min_qty," +
                        "cart_min_qty,cart_disc_qty,is_bill_promo,expiry_date,active FROM promo where is_bill_promo = 'Y' and active = 'Y' and elig_min_amount <= " + amount
                        + " and case when is_flat_off = 'Y'  then promo_max_disc <= "+amount+" else 1 = 1 end";

                Cursor cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        Promo promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        // flatDiscount receives the is_flat_off column, the same flag the query
                        // tests against 'Y'.
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.active = cursor.getString(12);

                        arrList.add(promo);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Same join as getProductsWithItems, limited to one category and reading seventeen columns.
     * itemsPerPack, stock, expiryDate and discount are not set here, so callers that need them
     * must use another loader.
     */
    public ArrayList<Product2> getProductsByCategory(int ctg_id) {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();

            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT DISTINCT p.product_id,p.code,p.name,p.description,p.image,p.price,p.hsn_master_id,p.hsn_code,p.tax_percent," +
                        "p.cgst,p.sgst,p.igst,p.promo_id,p.active,p.cpp,p.is_combo,p.ctg_id" +
                        "  FROM product p join prod_item po ON po.product_id=p.product_id and p.ctg_id = '" + ctg_id + "'";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        product.id = cursor.getInt(0);
                        product.barcode = cursor.getString(1);
                        product.name = cursor.getString(2);
                        product.description = cursor.getString(3);
                        product.image = cursor.getString(4);
                        product.price = cursor.getString(5);
                        product.hsnMasterId = cursor.getInt(6);
                        product.hsnCode = cursor.getString(7);
                        product.taxPercent = cursor.getString(8);
                        product.cgst = cursor.getString(9);
                        product.sgst = cursor.getString(10);
                        product.igst = cursor.getString(11);
                        product.promoId = cursor.getInt(12);
                        product.active = cursor.getString(13);
                        product.cpp = cursor.getString(14);
                        product.isCombo = cursor.getString(15);
                        product.categoryId = cursor.getInt(16);


                        product.mrp = product.price;
                        product.netPrice = product.price;

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * A type of "create", in any letter case, selects every product including inactive ones; any
     * other value keeps only active = 'Y'. A null type throws inside the try, so the result is an
     * empty list. GROUP BY product_id gives one row per id.
     */
    public ArrayList<Product2> getProducts(String type) {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();

            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "";

                if (type.equalsIgnoreCase("create")) {
                    query = "SELECT product_id,code,name,description,image,price,hsn_master_id,hsn_code,tax_percent,cgst,sgst,igst,promo_id,"
                            + "active,batch_no,items_per_pack,ctg_id,cpp,rpp,item_code FROM product GROUP BY product_id";
                } else {
                    query = "SELECT product_id,code,name,description,image,price,hsn_master_id,hsn_code,tax_percent,cgst,sgst,igst,promo_id,"
                            + "active,batch_no,items_per_pack,ctg_id,cpp,rpp,item_code FROM product where active = 'Y' GROUP BY product_id";
                }

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        product.id = cursor.getInt(0);
                        product.barcode = cursor.getString(1);
                        product.name = cursor.getString(2);
                        product.description = cursor.getString(3);
                        product.image = cursor.getString(4);
                        product.price = cursor.getString(5);
                        product.hsnMasterId = cursor.getInt(6);
                        product.hsnCode = cursor.getString(7);
                        product.taxPercent = cursor.getString(8);
                        product.cgst = cursor.getString(9);
                        product.sgst = cursor.getString(10);
                        product.igst = cursor.getString(11);
                        product.promoId = cursor.getInt(12);
                        product.active = cursor.getString(13);
                        product.batchNo = cursor.getString(14);
                        product.itemsPerPack = cursor.getInt(15);
                        product.categoryId = cursor.getInt(16);
                        product.cpp = cursor.getString(17);
                        product.retailerPrice = cursor.getString(18);
                        product.itemCode = cursor.getString(19);

                        product.mrp = product.price;
                        product.netPrice = product.price;

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Overwrites units and prev_qnty of an existing tmpproduct row. When no row has this
     * product_id, nothing changes and no row is created, so upsertTmpProduct has to have inserted
     * the row first. The ints are bound as doubles.
     */
    public void saveTmpProductUnits(int units, int prevQty, int productId) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            // The database is fetched outside the try, so an exception from DatabaseProvider here
            // reaches the caller instead of being printed.
            db = DatabaseProvider.getDatabase();

            try {
                stmt = db
                        .compileStatement("UPDATE tmpproduct SET units = ?,prev_qnty = ? where product_id = ?");


                try {

                    stmt.bindDouble(1, units);
                    stmt.bindDouble(2, prevQty);
                    stmt.bindDouble(3, productId);

                    stmt.executeInsert();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Adds a product's row to tmpproduct or bumps an existing one. If a row exists, both units and
     * prev_qnty become product.quantity + 1. Otherwise a new row stores product.quantity in both.
     * With quantity 2, an existing row is set to 3 and a new row is inserted with 2. A null
     * product does nothing.
     */
    public void upsertTmpProduct(Product2 product) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            SQLiteStatement stmtUpdate = null;

            try {
                db = DatabaseProvider.getDatabase();

                // Both statements are compiled before the branch is chosen, and the finally block
                // closes both whichever branch ran.
                stmt = db
                        .compileStatement("INSERT INTO tmpproduct (product_id,units,prev_qnty) VALUES(?,?,?)");

                stmtUpdate = db.compileStatement("UPDATE tmpproduct SET units = ?,prev_qnty = ? where product_id = ?");

                if (product != null) {

                    try {
                        // existsRecord gets this method's db, so the COUNT runs on the same
                        // connection. It takes no lock of its own but runs under the one held
                        // here.
                        boolean exist = existsRecord(db, product.id, "tmpproduct", "product_id");

                        if (exist) {
                            // The new value depends only on the caller's product.quantity, not on
                            // what the row currently holds.
                            stmtUpdate.bindDouble(1, (product.quantity + 1));
                            stmtUpdate.bindDouble(2, (product.quantity + 1));
                            stmtUpdate.bindDouble(3, product.id);
                            stmtUpdate.executeInsert();
                            stmtUpdate.close();
                        } else {
                            stmt.bindLong(1, product.id);
                            stmt.bindLong(2, product.quantity);
                            stmt.bindLong(3, product.quantity);
                            stmt.executeInsert();
                            stmt.close();
                        }
                    } catch (Exception e) {
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stmt != null) stmt.close();
                if (stmtUpdate != null) stmtUpdate.close();
            }

        }
    }


    /**
     * Assigns a code and batch number only to a product that still has an empty code and batch_no
     * "NA"; the WHERE clause matches just that combination for the product_id. A product already
     * coded is left alone, so a second call with a different code matches no row. Example: product
     * 12 with no code and batch "NA" gets code "8901" and batch "B1"; a later call with "8902"
     * changes nothing.
     */
    public void updateProductCode(String code, String batchNo, int product_id) {

        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            db = DatabaseProvider.getDatabase();

            try {
                stmt = db
                        .compileStatement("UPDATE product SET code = ?,batch_no = ? where code = ? AND batch_no = ? AND product_id = ?");


                try {

                    stmt.bindString(1, code);
                    stmt.bindString(2, batchNo);
                    stmt.bindString(3, "");
                    stmt.bindString(4, "NA");
                    stmt.bindDouble(5, product_id);

                    stmt.executeInsert();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Writes one sale header and its line items on a single connection. insertSaleItems takes the
     * same "Lock" monitor, and Java monitors are reentrant, so the nested call does not block. The
     * connection is closed in finally, after insertSaleItems has finished with it.
     */
    public void insertSale(String sale_id, String billNo, String name,
                           String m_number, String totalPrice, String tot_tax,
                           String grand_total, ArrayList<Product2> arrItem, int tot_item,
                           int tot_qty, double cart_discount, double net_amt) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            db = DatabaseProvider.getDatabase();

            // Fetching the database and compiling the insert both happen before the try, so a
            // failure in either reaches the caller rather than being printed.
            stmt = db.compileStatement("INSERT INTO " + saleTable + "(sale_id,bill_no,cust_name,cust_mob,total_price,total_tax,net_price,tot_item,tot_qty,tot_discount,net_price) VALUES(?,?,?,?,?,?,?,?,?,?,?)");

            try {
                stmt.bindString(1, sale_id);
                stmt.bindString(2, billNo);
                stmt.bindString(3, name);
                stmt.bindString(4, m_number);
                stmt.bindString(5, totalPrice);
                stmt.bindString(6, tot_tax);
                stmt.bindString(7, grand_total);
                stmt.bindLong(8, tot_item);
                stmt.bindLong(9, tot_qty);
                stmt.bindDouble(10, cart_discount);
                stmt.bindDouble(11, net_amt);

                // Items are inserted before the header, and an exception while inserting them is
                // printed and swallowed, so the header row is still written.
                try {
                    insertSaleItems(sale_id, arrItem, db);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The header insert runs last; if it throws, the item rows already written stay,
                // since no transaction wraps the two steps.
                stmt.executeInsert();
                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Same flow and ordering as insertSale, with payment type and number, cash handed over, promo
     * id, bill date and time and a gender code added to the header row. Here too the statement is
     * compiled outside the try.
     */
    public void insertSaleDetailed(String sale_id, String billNo, String name,
                                   String m_number, String totalPrice, String tot_tax,
                                   String grand_total, ArrayList<Product2> arrItem, int tot_item,
                                   int tot_qty, double cart_discount, double net_amt,
                                   String pymt_type, String pymt_no, double given_cash, int promo, int gender) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            db = DatabaseProvider.getDatabase();

            stmt = db.compileStatement("INSERT INTO " + saleTable + "(sale_id,bill_no,cust_name,cust_mob,total_price,total_tax,net_price,tot_item,tot_qty,tot_discount,net_price" +
                    ",pymt_type,pymt_no,given_cash,promo_id,bill_date,bill_time,gender) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            try {
                stmt.bindString(1, sale_id);
                stmt.bindString(2, billNo);
                stmt.bindString(3, name);
                stmt.bindString(4, m_number);
                stmt.bindString(5, totalPrice);
                stmt.bindString(6, tot_tax);
                stmt.bindString(7, grand_total);
                stmt.bindLong(8, tot_item);
                stmt.bindLong(9, tot_qty);
                stmt.bindDouble(10, cart_discount);
                stmt.bindDouble(11, net_amt);
                stmt.bindString(12, pymt_type);
                stmt.bindString(13, pymt_no);
                stmt.bindDouble(14, given_cash);
                stmt.bindDouble(15, promo);
                // Date and time come from DateUtils at the moment of the insert rather than from
                // the caller, so the stored bill date is when this method runs.
                stmt.bindString(16, DateUtils.currentDate());
                stmt.bindString(17, DateUtils.currentTimeOfDay());

                // gender 1 maps to "M", 0 to "F", and every other value to an empty string.
                String gndr;
                if(gender == 1) gndr = "M";
                else if (gender == 0)gndr = "F";
                else gndr = "";
                stmt.bindString(18, gndr);

                try {
                    insertSaleItems(sale_id, arrItem, db);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stmt.executeInsert();
                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Inserts one sale_item row per non-null product, reusing one compiled statement and rebinding
     * all ten parameters each time. price fills both price and net_amount, netPrice fills net_amt,
     * and quantity comes from the product. A null or empty list inserts nothing. It uses the
     * caller's db and never closes it, so the sale insert can keep using that connection.
     */
    public void insertSaleItems(String sale_id, ArrayList<Product2> arrItem,
                                SQLiteDatabase db) {
        synchronized ("Lock") {

            SQLiteStatement stmt = null;

            try {
                stmt = db.compileStatement("INSERT INTO sale_item (sale_id,product_id,price,tax,net_amount,quantity,net_amt,discount,bar_code,batch_no" +
                        ") VALUES(?,?,?,?,?,?,?,?,?,?)");

                try {
                    // Any exception in this loop is dropped without printing; rows inserted before
                    // the failing product remain in the table.
                    if (arrItem != null && arrItem.size() > 0) {

                        for (int i = 0; i < arrItem.size(); i++) {
                            Product2 prdct = arrItem.get(i);

                            if (prdct != null) {
                                stmt.bindString(1, sale_id);
                                stmt.bindLong(2, prdct.id);
                                stmt.bindString(3, prdct.price);
                                stmt.bindString(4, prdct.taxPercent);
                                stmt.bindString(5, prdct.price);
                                stmt.bindLong(6, prdct.quantity);
                                stmt.bindString(7, prdct.netPrice);
                                stmt.bindString(8, prdct.discount);
                                stmt.bindString(9, prdct.barcode);
                                stmt.bindString(10, prdct.batchNo);

                                stmt.executeInsert();
                            }
                        }

                        stmt.close();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stmt != null) stmt.close();
            }

        }
    }

    /**
     * Returns true when at least one row of table has colgName equal to id. A null db is replaced
     * with one from DatabaseProvider, and any exception yields false. upsertTmpProduct calls it
     * while holding the lock.
     */
    public boolean existsRecord(SQLiteDatabase db, int id, String table, String colgName) {
        SQLiteStatement stmt = null;
        try {
            if (db == null)
                db = DatabaseProvider.getDatabase();

            // table and colgName are concatenated into the SQL text; only id is a bound parameter,
            // bound as a double.
            stmt = db.compileStatement("SELECT COUNT(*) from " + table + " WHERE " + colgName + "= ?");

            stmt.bindDouble(1, id);

            if (stmt.simpleQueryForLong() > 0L) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
        }
        return false;
    }

    /*  ************************************** SELECTION ******************************************/
    public Promo getPromo(int id) {
        // Never returns null: when no row has this id the result is a newly built Promo with its
        // default fields. The connection is closed in finally. Unlike getEligiblePromos, it also
        // reads is_qty_off and derives the buy-get fields from it.
        synchronized ("Lock") {

            Promo promo = new Promo();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();
                String query = "";

                query = "SELECT promo_id,promo_name,promo_code,promo_disc,promo_max_disc,is_flat_off,elig_min_amount,elig_min_qty," +
                        "cart_min_qty,cart_disc_qty,is_bill_promo,expiry_date,active,is_qty_off FROM promo where promo_id =" + id;

                Cursor cursor = db.rawQuery(query, null);

                // If several rows matched, each pass replaces promo, so the last row wins.
                if (cursor.moveToFirst()) {
                    do {
                        promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.active = cursor.getString(12);
                        promo.isQtyOff = cursor.getString(13);//is_qty_off
                        // A quantity offer is "buy cart_min_qty, get cart_disc_qty free".
                        promo.buyGet = promo.isQtyOff;
                        promo.buyQty = promo.cartMinQty;
                        promo.getQty = promo.cartDiscQty;
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return promo;
        }
    }

    /**
     * Lists active products that have a code. A NULL code fails IS NOT NULL and an empty one fails
     * code != ''. discount is not set here, unlike getProductByCode.
     */
    public ArrayList<Product2> getActiveProductsWithCode() {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();

            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT product_id,code,name,description,image,price,hsn_master_id,hsn_code,tax_percent,"
                        + "cgst,sgst,igst,promo_id,active,batch_no FROM product where active = 'Y' AND code IS NOT NULL AND code != ''";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        product.id = cursor.getInt(0);
                        product.barcode = cursor.getString(1);
                        product.name = cursor.getString(2);
                        product.description = cursor.getString(3);
                        product.image = cursor.getString(4);
                        product.price = cursor.getString(5);
                        product.hsnMasterId = cursor.getInt(6);
                        product.hsnCode = cursor.getString(7);
                        product.taxPercent = cursor.getString(8);
                        product.cgst = cursor.getString(9);
                        product.sgst = cursor.getString(10);
                        product.igst = cursor.getString(11);
                        product.promoId = cursor.getInt(12);
                        product.active = cursor.getString(13);

                        product.mrp = product.price;
                        product.netPrice = product.price;

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Rebuilds a sale's line items from sale_item and fills the display fields from the current
     * product master. sale_id is bound as a parameter.
     */
    public ArrayList<Product2> getSaleItems(String sale_id) {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT product_id,price,tax,net_amount,quantity,net_amt,discount,bar_code,batch_no FROM " + saleItemTable + " where sale_id = ?";

                Cursor cursor = db.rawQuery(query, new String[]{sale_id});

                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        // Column 3 (net_amount) overwrites the price read from column 1.
                        // insertSaleItems writes the same value to both columns, so for rows it
                        // wrote the result is unchanged.
                        product.id = cursor.getInt(0);
                        product.price = cursor.getString(1);
                        product.taxPercent = cursor.getString(2);
                        product.price = cursor.getString(3);
                        product.quantity = cursor.getInt(4);
                        product.netPrice = cursor.getString(5);
                        product.discount = cursor.getString(6);
                        product.barcode = cursor.getString(7);
                        product.batchNo = cursor.getString(8);

                        // The receipt's name, HSN, tax and list price come from the product.
                        ArrayList<Product2> master = getProductByCode(product.barcode);
                        // getProductByCode re-enters the lock, runs its own query and matches only
                        // active products. When the product has since become inactive or its code
                        // has changed, name, HSN, tax split and mrp stay unset. When several
                        // products share the code, the first returned row is used.
                        if (master.size() > 0) {
                            product.name = master.get(0).name;
                            product.hsnCode = master.get(0).hsnCode;
                            product.cgst = master.get(0).cgst;
                            product.sgst = master.get(0).sgst;
                            product.mrp = master.get(0).mrp;
                        }

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Returns the sale with this bill number and its items. When no sale matches or the query
     * fails, it returns a new empty Bill and never null.
     */
    public Bill getSaleByBillNo(String billNo) {
        synchronized ("Lock") {

            Bill bill = new Bill();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT sale_id,bill_no,cust_name,cust_mob,grand_total,total_tax,total_price,tot_item,tot_qty,tot_discount,net_price"
                        + ",pymt_type,pymt_no,given_cash,promo_id,bill_date,bill_time,gender FROM sale where bill_no = ?";

                Cursor cursor = db.rawQuery(query, new String[]{billNo});

                // Only the first row is read, even if bill_no repeats.
                if (cursor.moveToFirst()) {
                    bill = new Bill();

                    bill.saleId = cursor.getString(0);
                    bill.billNumber = cursor.getString(1);
                    bill.customerName = cursor.getString(2);
                    bill.customerMobile = cursor.getString(3);
                    bill.totalPrice = cursor.getString(4);
                    bill.totalTax = cursor.getString(5);
                    bill.totalPrice = cursor.getString(6);
                    bill.totalItems = cursor.getInt(7);
                    bill.totalQty = cursor.getInt(8);
                    bill.totalDiscount = cursor.getString(9);
                    bill.netPrice = cursor.getString(10);
                    bill.paymentType = cursor.getString(11);
                    bill.paymentNo = cursor.getString(12);
                    bill.givenCash = cursor.getString(13);
                    bill.promoId = cursor.getInt(14);
                    bill.billDate = cursor.getString(15);
                    bill.billTime = cursor.getString(16);
                    bill.gender = cursor.getString(17);

                    // The nested getSaleItems call runs one sale_item query plus one product query
                    // per line.
                    bill.items.addAll(getSaleItems(bill.saleId));

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bill;
        }
    }


    /**
     * Every sale in query order, each with its items. With N sales of M lines each, this runs 1 +
     * N + N·M queries through getSaleItems and getProductByCode.
     */
    public ArrayList<Bill> getAllSales() {
        synchronized ("Lock") {

            ArrayList<Bill> arrList = new ArrayList<Bill>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT sale_id,bill_no,cust_name,cust_mob,grand_total,total_tax,total_price,tot_item,tot_qty,tot_discount,net_price"
                        + ",pymt_type,pymt_no,given_cash,promo_id,bill_date,bill_time,gender FROM sale";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Bill bill = new Bill();

                        bill.saleId = cursor.getString(0);
                        bill.billNumber = cursor.getString(1);
                        bill.customerName = cursor.getString(2);
                        bill.customerMobile = cursor.getString(3);
                        bill.totalPrice = cursor.getString(4);
                        bill.totalTax = cursor.getString(5);
                        bill.totalPrice = cursor.getString(6);
                        bill.totalItems = cursor.getInt(7);
                        bill.totalQty = cursor.getInt(8);
                        bill.totalDiscount = cursor.getString(9);
                        bill.netPrice = cursor.getString(10);
                        bill.paymentType = cursor.getString(11);
                        bill.paymentNo = cursor.getString(12);
                        bill.givenCash = cursor.getString(13);
                        bill.promoId = cursor.getInt(14);
                        bill.billDate = cursor.getString(15);
                        bill.billTime = cursor.getString(16);
                        bill.gender = cursor.getString(17);//gender


                        bill.items.addAll(getSaleItems(bill.saleId));
                        arrList.add(bill);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Stock is used only as a carrier here: stockId holds pymt_mod_id, itemName holds the mode's
     * name and batchNo holds its code, so callers have to read those fields with that mapping.
     */
    public ArrayList<Stock> getPaymentModes() {
        synchronized ("Lock") {

            ArrayList<Stock> arrList = new ArrayList<Stock>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT pymt_mod_id,name,code FROM pytm_mode";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Stock stck = new Stock();

                        stck.stockId = cursor.getInt(0);
                        stck.itemName = cursor.getString(1);
                        stck.batchNo = cursor.getString(2);

                        arrList.add(stck);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Removes one product's tmpproduct row. Exceptions from the delete itself are dropped without
     * printing. The "Record Deleted" log line is written from finally, so it appears whether or
     * not a row was removed.
     */
    public void deleteTmpProduct(int product_id) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = DatabaseProvider.getDatabase();
                stmt = db.compileStatement("DELETE from tmpproduct where product_id = " + product_id);

                try {
                    stmt.executeInsert();
                    stmt.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
                Logger.logError("", "Record Deleted");
            }
        }
    }

    /**
     * Deletes sale header rows with this bill number. sale_item rows, keyed by sale_id, are not
     * touched by this method.
     */
    public void deleteSale(String bill_no) {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = DatabaseProvider.getDatabase();
                stmt = db.compileStatement("DELETE from sale where bill_no = ?");
                stmt.bindString(1, bill_no);

                try {
                    stmt.executeInsert();
                    stmt.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();

            }
        }
    }

    /**
     * The result runs in ascending bill_no order even though the query sorts descending. Rows 3,
     * 2, 1 arrive in that order and end as 1, 2, 3. If bill_no holds text, SQLite orders it as
     * text, so "10" sorts before "9".
     */
    public ArrayList<Bill> getSalesAscending() {
        synchronized ("Lock") {

            ArrayList<Bill> arrList = new ArrayList<Bill>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT sale_id,bill_no,cust_name,cust_mob,grand_total,total_tax,total_price,tot_item,tot_qty,tot_discount,net_price"
                        + ",pymt_type,pymt_no,given_cash,promo_id,bill_date,bill_time,gender FROM sale order by bill_no desc";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Bill bill = new Bill();

                        bill.saleId = cursor.getString(0);
                        bill.billNumber = cursor.getString(1);
                        bill.customerName = cursor.getString(2);
                        bill.customerMobile = cursor.getString(3);
                        bill.totalPrice = cursor.getString(4);
                        bill.totalTax = cursor.getString(5);
                        bill.totalPrice = cursor.getString(6);
                        bill.totalItems = cursor.getInt(7);
                        bill.totalQty = cursor.getInt(8);
                        bill.totalDiscount = cursor.getString(9);
                        bill.netPrice = cursor.getString(10);
                        bill.paymentType = cursor.getString(11);
                        bill.paymentNo = cursor.getString(12);
                        bill.givenCash = cursor.getString(13);
                        bill.promoId = cursor.getInt(14);
                        bill.billDate = cursor.getString(15);
                        bill.billTime = cursor.getString(16);
                        bill.gender = cursor.getString(17);
                        // Bills loaded here are flagged isStored = "Y"; the other sale loaders
                        // leave that field unset.
                        bill.isStored = "Y";


                        bill.items.addAll(getSaleItems(bill.saleId));
                        // inserting at the front reverses the descending query order
                        arrList.add(0, bill);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Returns every active product whose code equals the argument. That can be several rows when
     * products share a code, or an empty list when none matches. discount is set to "0" and mrp
     * and netPrice copy price, as in getProductsWithItems. getSaleItems relies on this lookup for
     * receipt names and tax fields.
     */
    public ArrayList<Product2> getProductByCode(String code) {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();

            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT product_id,code,name,description,image,price,hsn_master_id,hsn_code,tax_percent,"
                        + "cgst,sgst,igst,promo_id,active,batch_no FROM product where active = 'Y' and code = ?";

                Cursor cursor = db.rawQuery(query, new String[]{code});
                if (cursor.moveToFirst()) {
                    do {
                        Product2 product = new Product2();

                        product.id = cursor.getInt(0);
                        product.barcode = cursor.getString(1);
                        product.name = cursor.getString(2);
                        product.description = cursor.getString(3);
                        product.image = cursor.getString(4);
                        product.price = cursor.getString(5);
                        product.hsnMasterId = cursor.getInt(6);
                        product.hsnCode = cursor.getString(7);
                        product.taxPercent = cursor.getString(8);
                        product.cgst = cursor.getString(9);
                        product.sgst = cursor.getString(10);
                        product.igst = cursor.getString(11);
                        product.promoId = cursor.getInt(12);
                        product.active = cursor.getString(13);
                        product.batchNo = cursor.getString(14);

                        product.mrp = product.price;
                        product.netPrice = product.price;
                        product.discount = "0";

                        arrList.add(product);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Active categories only, each mapped from its cursor row by position.
     */
    public ArrayList<Category> getActiveCategories() {
        synchronized ("Lock") {

            ArrayList<Category> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "";

                query = "SELECT ctg_id,code,name,active FROM ctg where active = 'Y'";

                Cursor cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        Category ctg = new Category();

                        ctg.categoryId = cursor.getInt(0);
                        ctg.code = cursor.getString(1);
                        ctg.categoryName = cursor.getString(2);
                        // The fourth selected column is the active flag, so description receives
                        // "Y" for every row the WHERE clause lets through.
                        ctg.description = cursor.getString(3);

                        arrList.add(ctg);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }

    /**
     * Bill-level promos filtered by the active value given, which is bound as a parameter.
     * appliesTo is fixed to "Bill Promo", while promos from getPromoProducts carry a product name
     * there instead.
     */
    public ArrayList<Promo> getBillPromosByActive(String active) {
        synchronized ("Lock") {

            ArrayList<Promo> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT promo_id,promo_name,promo_code,promo_disc,promo_max_disc,is_flat_off,elig_min_amount,elig_min_qty," +
                        "cart_min_qty,cart_disc_qty,is_bill_promo,expiry_date,active,Type_promo,From_Date,To_Date," +
                        "From_Time,To_Time,Specific_days FROM promo where is_bill_promo = 'Y' and active = ?";

                Cursor cursor = db.rawQuery(query, new String[]{active});

                if (cursor.moveToFirst()) {
                    do {
                        Promo promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.active = cursor.getString(12);
                        promo.promoType = cursor.getInt(13);
                        promo.fromDate = cursor.getString(14);
                        promo.toDate = cursor.getString(15);
                        promo.fromTime = cursor.getString(16);
                        promo.toTime = cursor.getString(17);
                        promo.specificDays = cursor.getString(18);
                        promo.appliesTo = "Bill Promo";

                        arrList.add(promo);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return arrList;
        }
    }

    /**
     * One Promo per prod_promo link, so a promo tied to three products appears three times, each
     * with that link's productId, Qty and prod_promo_id. active comes from the link's Active
     * column at index 22. The promo's own active at index 12 is skipped.
     */
    public ArrayList<Promo> getPromoProducts() {
        synchronized ("Lock") {

            ArrayList<Promo> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT p.promo_id,p.promo_name,p.promo_code,p.promo_disc,p.promo_max_disc,p.is_flat_off,p.elig_min_amount,p.elig_min_qty,p.cart_min_qty,p.cart_disc_qty,p" +
                        ".is_bill_promo,p.expiry_date,p.active,p.Type_promo,p.From_Date,p.To_Date,p" +
                        ".From_Time,p.To_Time,p.Specific_days,pp.product_id,pp.Qty,pp.prod_promo_id,pp.Active FROM promo p JOIN prod_promo pp ON p" +
                        ".promo_id =pp" +
                        ".promo_id";

                Cursor cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        Promo promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.promoType = cursor.getInt(13);
                        promo.fromDate = cursor.getString(14);
                        promo.toDate = cursor.getString(15);
                        promo.fromTime = cursor.getString(16);
                        promo.toTime = cursor.getString(17);
                        promo.specificDays = cursor.getString(18);
                        promo.productId = cursor.getInt(19);
                        promo.qty = cursor.getInt(20);
                        promo.prodPromoId = cursor.getInt(21);
                        promo.active = cursor.getString(22);


                        // The name lookup reuses this method's open db, which getProductName does
                        // not close, so the connection stays open for the rest of the loop and for
                        // the finally below. A productId of 0 leaves appliesTo unset.
                        if (promo.productId != 0)
                            promo.appliesTo = getProductName(db, promo.productId);

                        arrList.add(promo);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return arrList;
        }
    }

    /**
     * Same rows as getPromoProducts, but the join keeps only links whose prod_promo.Active equals
     * the argument. The promo's own active flag is not filtered.
     */
    public ArrayList<Promo> getPromoProductsByActive(String active) {
        synchronized ("Lock") {

            ArrayList<Promo> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT p.promo_id,p.promo_name,p.promo_code,p.promo_disc,p.promo_max_disc,p.is_flat_off," +
                        "p.elig_min_amount,p.elig_min_qty,p.cart_min_qty," +
                        "p.cart_disc_qty,p.is_bill_promo,p.expiry_date,p.active,p.Type_promo,p.From_Date,p.To_Date,p.From_Time,p.To_Time," +
                        "p.Specific_days,pp.product_id,pp.Qty,pp.prod_promo_id,pp.Active " +
                        "FROM promo p" +
                        " JOIN prod_promo pp ON p.promo_id =pp.promo_id and pp.Active =?";

                Cursor cursor = db.rawQuery(query, new String[]{active});

                if (cursor.moveToFirst()) {
                    do {
                        Promo promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.promoType = cursor.getInt(13);
                        promo.fromDate = cursor.getString(14);
                        promo.toDate = cursor.getString(15);
                        promo.fromTime = cursor.getString(16);
                        promo.toTime = cursor.getString(17);
                        promo.specificDays = cursor.getString(18);
                        promo.productId = cursor.getInt(19);
                        promo.qty = cursor.getInt(20);
                        promo.prodPromoId = cursor.getInt(21);
                        promo.active = cursor.getString(22);

                        if (promo.productId != 0)
                            promo.appliesTo = getProductName(db, promo.productId);

                        arrList.add(promo);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return arrList;
        }
    }

    /**
     * Every bill-level promo regardless of its active flag. getBillPromosByActive is the filtered
     * form, and getEligiblePromos adds the amount test.
     */
    public ArrayList<Promo> getBillPromos() {
        synchronized ("Lock") {

            ArrayList<Promo> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT promo_id,promo_name,promo_code,promo_disc,promo_max_disc,is_flat_off,elig_min_amount,elig_min_qty," +
                        "cart_min_qty,cart_disc_qty,is_bill_promo,expiry_date,active,Type_promo,From_Date,To_Date," +
                        "From_Time,To_Time,Specific_days FROM promo where is_bill_promo = 'Y'";

                Cursor cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        Promo promo = new Promo();

                        promo.id = cursor.getInt(0);
                        promo.name = cursor.getString(1);
                        promo.promoCode = cursor.getString(2);
                        promo.value = cursor.getString(3);
                        promo.maxDiscount = cursor.getString(4);
                        promo.flatDiscount = cursor.getString(5);
                        promo.eligMinAmount = cursor.getString(6);
                        promo.eligMinQty = cursor.getInt(7);
                        promo.cartMinQty = cursor.getInt(8);
                        promo.cartDiscQty = cursor.getInt(9);
                        promo.isBillPromo = cursor.getString(10);
                        promo.expiryDate = cursor.getString(11);
                        promo.active = cursor.getString(12);
                        promo.promoType = cursor.getInt(13);
                        promo.fromDate = cursor.getString(14);
                        promo.toDate = cursor.getString(15);
                        promo.fromTime = cursor.getString(16);
                        promo.toTime = cursor.getString(17);
                        promo.specificDays = cursor.getString(18);
                        promo.appliesTo = "Bill Promo";

                        arrList.add(promo);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return arrList;
        }
    }

    /**
     * Finds stock items that cannot cover the units staged in tmpproduct for the listed products.
     * For each item it sums prod_item.qnty times tmpproduct.units across those products, and keeps
     * the item only when that sum exceeds instock, with a NULL instock counted as 0. Example:
     * product 3 needs 2 of item 7 with 4 units staged, and product 5 needs 1 with 3 staged, so
     * req_stock is 11; with instock 10, item 7 is returned.
     */
    public ArrayList<Totals> getStockShortages(String combProdIds) {
        synchronized ("Lock") {

            ArrayList<Totals> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                // Exactly one leading comma is removed, so ",3,5" becomes "3,5".
                if (combProdIds.startsWith(",")) {
                    combProdIds = combProdIds.replaceFirst("^,", "");
                }

                db = DatabaseProvider.getDatabase();

                // split with limit -1 keeps trailing empty entries, so the ids array and the
                // placeholder list always have the same length. Each id is trimmed and bound as a
                // parameter: "3,5" gives ids ["3","5"] and placeholders "?,?".
                String[] ids = combProdIds.split(",", -1);
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    if (i > 0)
                        placeholders.append(",");
                    placeholders.append("?");
                }

                // product_id and units are not aggregated, so SQLite takes them from one row of
                // each item's group. When several products use the same item, those two values
                // describe only one of them.
                String query = "SELECT * FROM (SELECT item.i_id, item.name, SUM(prod_item.qnty * tmpproduct.units) AS req_stock, ifnull(item.instock,0) AS instock , product.product_id,tmpproduct.units FROM product"
                        + " JOIN prod_item ON prod_item.product_id = product.product_id"
                        + " JOIN item ON item.i_id = prod_item.i_id"
                        + " JOIN tmpproduct ON tmpproduct.product_id = product.product_id"
                        + " WHERE product.product_id IN ( " + placeholders + " ) group by item.i_id) AS t WHERE req_stock > instock";

                // The logged query shows only the ? placeholders, not the ids bound to them.
                Logger.print("Query :: " + query);

                Cursor cursor = db.rawQuery(query, ids);

                if (cursor.moveToFirst()) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Totals is reused as a carrier: index is the item id, label its name,
                            // amount the required stock, discount the stock on hand, count a
                            // product id and quantity that product's staged units.
                            Totals total = new Totals();

                            total.index = cursor.getInt(0);
                            total.label = cursor.getString(1);
                            total.amount = cursor.getDouble(2);
                            total.discount = cursor.getDouble(3);
                            total.count = cursor.getInt(4);
                            total.quantity = cursor.getInt(5);

                            arrList.add(total);
                        } while (cursor.moveToNext());

                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }

            return arrList;
        }
    }

    /**
     * Each reason row becomes an Item, with id from SARId and name from Reason.
     */
    public ArrayList<Item> getStockAdjustReasons() {
        synchronized ("Lock") {

            ArrayList<Item> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT SARId,Reason FROM stock_adj_reason";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Item item = new Item();

                        item.id = cursor.getInt(0);
                        item.name = cursor.getString(1);

                        arrList.add(item);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Active stock items carried in Product2, with id, name and unit from UOM. No other Product2
     * field is set.
     */
    public ArrayList<Product2> getItems() {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<Product2>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT i_id,name,UOM FROM item where active = 'Y'";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 item = new Product2();

                        item.id = cursor.getInt(0);
                        item.name = cursor.getString(1);
                        item.unit = cursor.getString(2);

                        arrList.add(item);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Reads the staging table. Each Product2 carries only id and quantity, where quantity is the
     * units column.
     */
    public ArrayList<Product2> getTmpProducts() {
        synchronized ("Lock") {

            ArrayList<Product2> arrList = new ArrayList<>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT product_id,units FROM tmpproduct";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Product2 prdct = new Product2();

                        prdct.id = cursor.getInt(0);
                        prdct.quantity = cursor.getInt(1);

                        arrList.add(prdct);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }


    /**
     * Empties tmpproduct. Until rows are added again, getStockShortages joins against an empty
     * table and returns nothing. The "Table Deleted" log is written from finally even if the
     * delete failed.
     */
    public void clearTmpProducts() {
        synchronized ("Lock") {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = DatabaseProvider.getDatabase();
                stmt = db.compileStatement("DELETE from tmpproduct");

                try {
                    stmt.executeInsert();
                    stmt.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
                Logger.logError("", "Table Deleted");
            }
        }
    }

    /**
     * All items, active or not, with instock as a double and the unit of measure. getItems, by
     * contrast, keeps only active = 'Y' and returns Product2.
     */
    public ArrayList<Item> getItemsWithStock() {
        synchronized ("Lock") {

            ArrayList<Item> arrList = new ArrayList<Item>();
            SQLiteDatabase db = null;
            try {
                db = DatabaseProvider.getDatabase();

                String query = "SELECT i_id,name,instock,UOM FROM item";

                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Item item = new Item();

                        item.id = cursor.getInt(0);
                        item.name = cursor.getString(1);
                        item.inStock = cursor.getDouble(2);
                        item.uom = cursor.getString(3);

                        arrList.add(item);
                    } while (cursor.moveToNext());

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arrList;
        }
    }
}

/*
 * Upserts the lists carried by a MasterData object into nine local SQLite tables. writeBatch
 * compiles one INSERT and one UPDATE statement per table, then walks the lists in a fixed order:
 * hsn_master, hsn_state_map, product, state, promo, prod_promo, pytm_mode, item, prod_item. For
 * each element it asks recordExists whether the element's key already has a row, and binds the
 * element's fields into the matching statement. recordExists runs a COUNT query on the same handle
 * and treats any count above zero as a hit. Whole batches run one at a time under a lock on an
 * interned string, and the statements and the database handle are closed when the batch ends.
 */
package com.obdarix.pos.teatime.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obdarix.pos.teatime.database.DatabaseProvider;
import com.obdarix.pos.teatime.model.Brand;
import com.obdarix.pos.teatime.model.HsnStateMap;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.ProdItem;
import com.obdarix.pos.teatime.model.Product;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.Stock;

/**
 * Keeps no row state between calls. The only fields are table names, and each one feeds three
 * pieces of SQL: that table's INSERT, its UPDATE and the recordExists lookup, so renaming one
 * field value moves all three at once.
 */
public class SyncWriter {

    /**
     * Table names are concatenated into the SQL text rather than bound, because SQLite
     * placeholders can stand only for values, not identifiers. recordExists receives the same
     * name, so its COUNT query reads the table the section then writes.
     */
    private String hsnMasterTable = "hsn_master";
    private String hsnStateMapTable = "hsn_state_map";
    private String productTable = "product";
    private String stateTable = "state";
    private String promoTable = "promo";
    private String prodPromoTable = "prod_promo";
    private String pymtModeTable = "pytm_mode";
    private String itemTable = "item";
    private String prodItemTable = "prod_item";


    /**
     * Every non-null, non-empty list is upserted row by row. Null lists, empty lists and null
     * elements are skipped. There is no enclosing transaction, so each statement takes effect as
     * it runs, and rows written before a failure stay written. Returns false when a failure
     * stopped the batch partway.
     */
    public boolean writeBatch(MasterData masterData){

        // Locking on a string literal locks the interned String instance. Every writeBatch call on
        // any SyncWriter instance, and any other code that locks the same literal, therefore runs
        // one at a time.
        synchronized ("Lock") {
            // This one handle serves every compiled statement and every recordExists call in the
            // batch, and the finally block closes it.
            SQLiteDatabase database = DatabaseProvider.getDatabase();

            // Statements are compiled once per batch and rebound for each row. Every section binds
            // every placeholder of its statement on each pass, so the values left over from the
            // previous row are always overwritten before the next execute.
            SQLiteStatement hsnMasterSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + hsnMasterTable + "(hsn_master_id,code,name,active) VALUES(?,?,?,?)");

            // Eight placeholders in column order with hsn_state_map_id first. The matching UPDATE
            // moves that id to the end, at index 8, so the two bind sequences differ by one
            // position.
            SQLiteStatement hsnStateMapSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + hsnStateMapTable + "(hsn_state_map_id,hsn_master_id,state_id,tax_percent,cgst,sgst,igst,active)" +
                            " VALUES(?,?,?,?,?,?,?,?)");

            // Sixteen placeholders with product_id first. In the UPDATE product_id moves to index
            // 16 and every other column shifts down by one, e.g. price is 6 here and 5 there.
            SQLiteStatement productSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + productTable + "(product_id,code,name,description " +
                            ",image ,price ,hsn_master_id,hsn_code,tax_percent,cgst,sgst,igst,promo_id,active,ctg_id,cpp)" +
                            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            SQLiteStatement stateSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + stateTable + "(state_id,code ,name ,active ) VALUES(?,?,?,?)");

            // Twenty placeholders covering every promo column, including the date, time and day
            // columns that are also bound for prod_promo.
            SQLiteStatement promoSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + promoTable + "(promo_id,promo_name,promo_code,promo_disc," +
                            "promo_max_disc,is_flat_off,elig_min_amount,elig_min_qty,cart_min_qty,cart_disc_qty,is_bill_promo,expiry_date,active," +
                            "Type_promo,From_Date,To_Date,From_Time,To_Time,Specific_days,is_qty_off) VALUES" +
                            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            SQLiteStatement prodPromoSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + prodPromoTable + "(prod_promo_id,product_id,promo_id,Qty,Sold_Qty,store_id,Active,from_date,to_date,from_time,to_time,days)" +
                            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

            // This insert carries only id, name and code. It has no active column, unlike the
            // other tables written here.
            SQLiteStatement pymtModesSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + pymtModeTable + "(pymt_mod_id,name,code)" +
                            " VALUES(?,?,?)");

            SQLiteStatement itemSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + itemTable + "(i_id,name,instock,UOM,active)" +
                            " VALUES(?,?,?,?,?)");


            SQLiteStatement prodItemSQLiteStatementInsert
                    = database.compileStatement(
                    "INSERT INTO " + prodItemTable + "(pi_id,product_id,i_id,qnty,active)" +
                            " VALUES(?,?,?,?,?)");

            // Each UPDATE puts its key in the WHERE clause after all SET columns, so the key's
            // placeholder index is one more than the number of SET columns, e.g. 3 SET columns put
            // hsn_master_id at 4.
            SQLiteStatement hsnMastersSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + hsnMasterTable + " SET code = ?,name = ?,active = ? where hsn_master_id = ?");

            SQLiteStatement hsnStateMapSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + hsnStateMapTable + " SET hsn_master_id = ?,state_id = ?,tax_percent = ?,cgst = ?,sgst = ?,igst = ?,active = ?  where hsn_state_map_id = ?");

            SQLiteStatement productSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + productTable + " SET code = ?,name = ?,description = ?,image = ?,price = ?," +
                            "hsn_master_id = ?,hsn_code = ?,tax_percent = ?, cgst = ?,sgst = ?,igst = ?,promo_id = ?," +
                            "active = ?,ctg_id = ?,cpp = ? where product_id = ?");

            SQLiteStatement stateSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + stateTable + " SET code = ?,name = ?,active = ? where state_id = ?");

            SQLiteStatement promoSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + promoTable + " SET promo_name = ?,promo_code = ?,promo_disc = ?,promo_max_disc = ?,is_flat_off = ?,elig_min_amount = ?,elig_min_qty = ?," +
                            "cart_min_qty = ?,cart_disc_qty = ?,is_bill_promo = ?,expiry_date = ?,active = ?,Type_promo = ?,From_Date = ?, To_Date = ?," +
                            "From_Time = ?,To_Time = ?,Specific_days = ?,is_qty_off = ? where promo_id = ?");

            SQLiteStatement prodPromoSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + prodPromoTable + " SET product_id = ?,promo_id = ?,Qty = ?,Sold_Qty = ?,store_id = ?,Active = ?," +
                            "from_date = ?,to_date = ?,from_time = ?,to_time = ?,days = ? where prod_promo_id = ?");

            SQLiteStatement pymtModeSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + pymtModeTable + " SET name = ?,code = ? where pymt_mod_id = ?");

            SQLiteStatement itemSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + itemTable + " SET name = ?,instock = ?,UOM = ?,active = ? where i_id = ?");

            SQLiteStatement prodItemSQLiteStatementUpdate
                    = database.compileStatement(
                    "UPDATE " + prodItemTable + " SET product_id = ?,i_id = ?,qnty = ?,active = ? where pi_id = ?");

            // Becomes true only after every section has finished. Any exception leaves it false,
            // and that value is what the method returns.
            boolean written = false;
            try {

                /********************** Hsn Masters  **********************/

                if (masterData.products != null && masterData.products.size() > 0) {
                    // Each Product in products is written to hsn_master, keyed by productId:
                    // productName fills code, barcode fills name and unit fills active.
                    for (int i = 0; i < masterData.products.size(); i++) {
                        Product hsnMaster = masterData.products.get(i);
                        // A null element is skipped and the loop continues with the next index.
                        if (hsnMaster != null) {

                            // The per-row existence check picks the path. For example, productId
                            // 12 with a matching hsn_master_id row is updated in place; with no
                            // match, a new row is inserted.
                            if (recordExists(database, hsnMaster.productId, hsnMasterTable, "hsn_master_id")) {

                                // Android's bindString throws IllegalArgumentException on a null
                                // value. A null productName, barcode or unit therefore ends the
                                // whole batch through the catch, and writeBatch returns false.
                                hsnMastersSQLiteStatementUpdate.bindString(1, hsnMaster.productName);
                                hsnMastersSQLiteStatementUpdate.bindString(2, hsnMaster.barcode);
                                hsnMastersSQLiteStatementUpdate.bindString(3, hsnMaster.unit);
                                // Concatenating with an empty string turns the int into its
                                // decimal text, e.g. 12 becomes "12", which is bound to the WHERE
                                // placeholder.
                                hsnMastersSQLiteStatementUpdate.bindString(4, "" + hsnMaster.productId);

                                hsnMastersSQLiteStatementUpdate.execute();

                            } else {

                                hsnMasterSQLiteStatementInsert.bindString(1, "" + hsnMaster.productId);
                                hsnMasterSQLiteStatementInsert.bindString(2, hsnMaster.productName);
                                hsnMasterSQLiteStatementInsert.bindString(3, hsnMaster.barcode);
                                hsnMasterSQLiteStatementInsert.bindString(4, hsnMaster.unit);

                                hsnMasterSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    // A section's two statements are closed right after its loop, but only when
                    // its list was non-empty. The finally block also passes all eighteen
                    // statements to closeStatements.
                    hsnMasterSQLiteStatementInsert.close();
                    hsnMastersSQLiteStatementUpdate.close();
                }





    /********************** Hsn State Map  **********************/

                if (masterData.categories != null && masterData.categories.size() > 0) {
                    // categories holds HsnStateMap objects, which are written to hsn_state_map
                    // keyed by hsnStateMapId.
                    for (int i = 0; i < masterData.categories.size(); i++) {
                        HsnStateMap hsnStateMap = masterData.categories.get(i);
                        if (hsnStateMap != null) {

                            if (recordExists(database, hsnStateMap.hsnStateMapId, hsnStateMapTable, "hsn_state_map_id")) {

                                // The numeric ids are bound as text. The tax fields and active are
                                // already strings and are bound unchanged, so a null among them
                                // throws and stops the batch.
                                hsnStateMapSQLiteStatementUpdate.bindString(1, ""+hsnStateMap.hsnMasterId);
                                hsnStateMapSQLiteStatementUpdate.bindString(2, ""+hsnStateMap.stateId);
                                hsnStateMapSQLiteStatementUpdate.bindString(3, hsnStateMap.taxPercent);
                                hsnStateMapSQLiteStatementUpdate.bindString(4, hsnStateMap.cgst);
                                hsnStateMapSQLiteStatementUpdate.bindString(5, hsnStateMap.sgst);
                                hsnStateMapSQLiteStatementUpdate.bindString(6, hsnStateMap.igst);
                                hsnStateMapSQLiteStatementUpdate.bindString(7, hsnStateMap.active);
                                hsnStateMapSQLiteStatementUpdate.bindString(8, ""+hsnStateMap.hsnStateMapId);

                                // The UPDATE is run through executeInsert, and the returned value
                                // is discarded; only the row change matters here.
                                hsnStateMapSQLiteStatementUpdate.executeInsert();

                            } else {

                                hsnStateMapSQLiteStatementInsert.bindString(1, ""+hsnStateMap.hsnStateMapId);
                                hsnStateMapSQLiteStatementInsert.bindString(2, ""+hsnStateMap.hsnMasterId);
                                hsnStateMapSQLiteStatementInsert.bindString(3, ""+hsnStateMap.stateId);
                                hsnStateMapSQLiteStatementInsert.bindString(4, hsnStateMap.taxPercent);
                                hsnStateMapSQLiteStatementInsert.bindString(5, hsnStateMap.cgst);
                                hsnStateMapSQLiteStatementInsert.bindString(6, hsnStateMap.sgst);
                                hsnStateMapSQLiteStatementInsert.bindString(7, hsnStateMap.igst);
                                hsnStateMapSQLiteStatementInsert.bindString(8, hsnStateMap.active);

                                hsnStateMapSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    hsnStateMapSQLiteStatementInsert.close();
                    hsnStateMapSQLiteStatementUpdate.close();
                }




    /********************** Products **********************/

                if (masterData.items != null && masterData.items.size() > 0) {
                    // items holds Product2 objects, which are written to product keyed by id.
                    for (int i = 0; i < masterData.items.size(); i++) {
                        Product2 prd = masterData.items.get(i);
                        if (prd != null) {

                            if (recordExists(database, prd.id, productTable, "product_id")) {


                                productSQLiteStatementUpdate.bindString(1, prd.barcode);
                                productSQLiteStatementUpdate.bindString(2, prd.name);
                                productSQLiteStatementUpdate.bindString(3, prd.description);  //description
                                productSQLiteStatementUpdate.bindString(4, prd.image);
                                productSQLiteStatementUpdate.bindString(5, prd.price);
                                productSQLiteStatementUpdate.bindString(6, ""+prd.hsnMasterId);
                                productSQLiteStatementUpdate.bindString(7, prd.hsnCode);
                                productSQLiteStatementUpdate.bindString(8, prd.taxPercent);
                                productSQLiteStatementUpdate.bindString(9, prd.cgst);
                                productSQLiteStatementUpdate.bindString(10, prd.sgst);
                                productSQLiteStatementUpdate.bindString(11, prd.igst);
                                // promoId and categoryId are bound with bindDouble, so an int such
                                // as 3 is widened to 3.0, while hsnMasterId goes in as text, "5"
                                // for 5.
                                productSQLiteStatementUpdate.bindDouble(12, prd.promoId);
                                productSQLiteStatementUpdate.bindString(13, prd.active);
                                productSQLiteStatementUpdate.bindDouble(14, prd.categoryId);
                                productSQLiteStatementUpdate.bindString(15, prd.cpp);

                                // The key is bound as a double here, e.g. id 7 as 7.0, the same
                                // form recordExists binds for its lookup.
                                productSQLiteStatementUpdate.bindDouble(16, prd.id);

                                productSQLiteStatementUpdate.executeInsert();

                            } else {


                                // On insert the same id goes in first as text, "7" for 7. Each
                                // later field sits one index higher than in the update, e.g. cpp
                                // is 16 here and 15 there.
                                productSQLiteStatementInsert.bindString(1, ""+prd.id);
                                productSQLiteStatementInsert.bindString(2, prd.barcode);
                                productSQLiteStatementInsert.bindString(3, prd.name);
                                productSQLiteStatementInsert.bindString(4, prd.description);
                                productSQLiteStatementInsert.bindString(5, prd.image);
                                productSQLiteStatementInsert.bindString(6, prd.price);
                                productSQLiteStatementInsert.bindString(7, ""+prd.hsnMasterId);
                                productSQLiteStatementInsert.bindString(8, prd.hsnCode);
                                productSQLiteStatementInsert.bindString(9, prd.taxPercent);
                                productSQLiteStatementInsert.bindString(10, prd.cgst);
                                productSQLiteStatementInsert.bindString(11, prd.sgst);
                                productSQLiteStatementInsert.bindString(12, prd.igst);
                                productSQLiteStatementInsert.bindDouble(13, prd.promoId);
                                productSQLiteStatementInsert.bindString(14, prd.active);
                                productSQLiteStatementInsert.bindDouble(15, prd.categoryId);
                                productSQLiteStatementInsert.bindString(16, prd.cpp);


                                productSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    productSQLiteStatementInsert.close();
                    productSQLiteStatementUpdate.close();
                }





    /********************** State **********************/
                if (masterData.warehouses != null && masterData.warehouses.size() > 0) {
                    // warehouses holds Brand objects, which are written to the state table keyed
                    // by brandId: brandName fills code, brandCode fills name and brandDescription
                    // fills active.
                    for (int i = 0; i < masterData.warehouses.size(); i++) {
                        Brand brand = masterData.warehouses.get(i);
                        if (brand != null) {

                            if (recordExists(database, brand.brandId, stateTable, "state_id")) {

                                stateSQLiteStatementUpdate.bindString(1, brand.brandName);
                                stateSQLiteStatementUpdate.bindString(2, brand.brandCode);
                                stateSQLiteStatementUpdate.bindString(3, brand.brandDescription);

                                stateSQLiteStatementUpdate.bindDouble(4, brand.brandId);

                                stateSQLiteStatementUpdate.executeInsert();

                            } else {

                                // brandId is bound as a double on both the insert and update
                                // paths, so 4 goes in as 4.0 in either case.
                                stateSQLiteStatementInsert.bindDouble(1, brand.brandId);
                                stateSQLiteStatementInsert.bindString(2, brand.brandName);
                                stateSQLiteStatementInsert.bindString(3, brand.brandCode);
                                stateSQLiteStatementInsert.bindString(4, brand.brandDescription);

                                stateSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    stateSQLiteStatementInsert.close();
                    stateSQLiteStatementUpdate.close();
                }





    /********************** Promotions **********************/

                if (masterData.combos != null && masterData.combos.size() > 0) {
                    // combos holds Promo objects, which are written to promo keyed by id.
                    // eligMinQty, cartMinQty, cartDiscQty and promoType are bound as doubles; all
                    // other fields are bound as strings.
                    for (int i = 0; i < masterData.combos.size(); i++) {
                        Promo promo = masterData.combos.get(i);
                        if (promo != null) {

                            if (recordExists(database, promo.id, promoTable, "promo_id")) {


                                promoSQLiteStatementUpdate.bindString(1, promo.name);
                                promoSQLiteStatementUpdate.bindString(2, promo.promoCode);
                                promoSQLiteStatementUpdate.bindString(3, promo.value);
                                promoSQLiteStatementUpdate.bindString(4, promo.maxDiscount);
                                promoSQLiteStatementUpdate.bindString(5, promo.flatDiscount);
                                promoSQLiteStatementUpdate.bindString(6, promo.eligMinAmount);
                                promoSQLiteStatementUpdate.bindDouble(7, promo.eligMinQty);
                                promoSQLiteStatementUpdate.bindDouble(8, promo.cartMinQty);
                                promoSQLiteStatementUpdate.bindDouble(9, promo.cartDiscQty);

                                promoSQLiteStatementUpdate.bindString(10, promo.isBillPromo);
                                promoSQLiteStatementUpdate.bindString(11, promo.expiryDate);
                                promoSQLiteStatementUpdate.bindString(12, promo.active);
                                promoSQLiteStatementUpdate.bindDouble(13, promo.promoType);

                                promoSQLiteStatementUpdate.bindString(14, promo.fromDate);
                                promoSQLiteStatementUpdate.bindString(15, promo.toDate);
                                promoSQLiteStatementUpdate.bindString(16, promo.fromTime);
                                promoSQLiteStatementUpdate.bindString(17, promo.toTime);
                                promoSQLiteStatementUpdate.bindString(18, promo.specificDays);

                                promoSQLiteStatementUpdate.bindString(19, promo.isQtyOff);

                                // promo.id is bound last, as text, to fill the WHERE promo_id
                                // placeholder at index 20.
                                promoSQLiteStatementUpdate.bindString(20, ""+promo.id);

                                promoSQLiteStatementUpdate.executeInsert();

                            } else {


                                promoSQLiteStatementInsert.bindString(1, ""+promo.id);
                                promoSQLiteStatementInsert.bindString(2, promo.name);
                                promoSQLiteStatementInsert.bindString(3, promo.promoCode);
                                promoSQLiteStatementInsert.bindString(4, promo.value);
                                promoSQLiteStatementInsert.bindString(5, promo.maxDiscount);
                                promoSQLiteStatementInsert.bindString(6, promo.flatDiscount);
                                promoSQLiteStatementInsert.bindString(7, promo.eligMinAmount);
                                promoSQLiteStatementInsert.bindDouble(8, promo.eligMinQty);
                                promoSQLiteStatementInsert.bindDouble(9, promo.cartMinQty);
                                promoSQLiteStatementInsert.bindDouble(10, promo.cartDiscQty);

                                promoSQLiteStatementInsert.bindString(11, promo.isBillPromo);
                                promoSQLiteStatementInsert.bindString(12, promo.expiryDate);
                                promoSQLiteStatementInsert.bindString(13, promo.active);

                                promoSQLiteStatementInsert.bindDouble(14, promo.promoType);

                                promoSQLiteStatementInsert.bindString(15, promo.fromDate);
                                promoSQLiteStatementInsert.bindString(16, promo.toDate);
                                promoSQLiteStatementInsert.bindString(17, promo.fromTime);
                                promoSQLiteStatementInsert.bindString(18, promo.toTime);
                                promoSQLiteStatementInsert.bindString(19, promo.specificDays);
                                promoSQLiteStatementInsert.bindString(20, promo.isQtyOff);


                                promoSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    promoSQLiteStatementInsert.close();
                    promoSQLiteStatementUpdate.close();
                }


    /********************** Promo Products **********************/

                if (masterData.promotions != null && masterData.promotions.size() > 0) {
                    // promotions also holds Promo objects, but here they go to prod_promo keyed by
                    // prodPromoId. promo.id is stored as the promo_id column and specificDays
                    // fills the days column.
                    for (int i = 0; i < masterData.promotions.size(); i++) {
                        Promo promo = masterData.promotions.get(i);
                        if (promo != null) {

                            if (recordExists(database, promo.prodPromoId, prodPromoTable, "prod_promo_id")) {


                                prodPromoSQLiteStatementUpdate.bindDouble(1, promo.productId);
                                prodPromoSQLiteStatementUpdate.bindDouble(2, promo.id);
                                prodPromoSQLiteStatementUpdate.bindDouble(3, promo.qty);
                                prodPromoSQLiteStatementUpdate.bindDouble(4, promo.soldQty);

                                prodPromoSQLiteStatementUpdate.bindDouble(5, promo.storeId);
                                prodPromoSQLiteStatementUpdate.bindString(6, promo.active);
                                prodPromoSQLiteStatementUpdate.bindString(7, promo.fromDate);
                                prodPromoSQLiteStatementUpdate.bindString(8, promo.toDate);
                                prodPromoSQLiteStatementUpdate.bindString(9, promo.fromTime);
                                prodPromoSQLiteStatementUpdate.bindString(10, promo.toTime);
                                prodPromoSQLiteStatementUpdate.bindString(11, promo.specificDays);

                                prodPromoSQLiteStatementUpdate.bindString(12, ""+promo.prodPromoId);

                                prodPromoSQLiteStatementUpdate.executeInsert();

                            } else {


                                prodPromoSQLiteStatementInsert.bindString(1, ""+promo.prodPromoId);
                                prodPromoSQLiteStatementInsert.bindDouble(2, promo.productId);
                                prodPromoSQLiteStatementInsert.bindDouble(3, promo.id);
                                prodPromoSQLiteStatementInsert.bindDouble(4, promo.qty);
                                prodPromoSQLiteStatementInsert.bindDouble(5, promo.soldQty);
                                prodPromoSQLiteStatementInsert.bindDouble(6, promo.storeId);
                                prodPromoSQLiteStatementInsert.bindString(7, promo.active);
                                prodPromoSQLiteStatementInsert.bindString(8, promo.fromDate);
                                prodPromoSQLiteStatementInsert.bindString(9, promo.toDate);
                                prodPromoSQLiteStatementInsert.bindString(10, promo.fromTime);
                                prodPromoSQLiteStatementInsert.bindString(11, promo.toTime);
                                prodPromoSQLiteStatementInsert.bindString(12, promo.specificDays);

                                prodPromoSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    prodPromoSQLiteStatementInsert.close();
                    prodPromoSQLiteStatementUpdate.close();
                }




    /********************** Payment Modes **********************/

                if (masterData.customers != null && masterData.customers.size() > 0) {
                    // customers holds Stock objects, which are written to pytm_mode keyed by
                    // stockId: itemName fills name and batchNo fills code.
                    for (int i = 0; i < masterData.customers.size(); i++) {
                        Stock stock = masterData.customers.get(i);
                        if (stock != null) {

                            if (recordExists(database, stock.stockId, pymtModeTable, "pymt_mod_id")) {

                                pymtModeSQLiteStatementUpdate.bindString(1, stock.itemName);
                                pymtModeSQLiteStatementUpdate.bindString(2, stock.batchNo);
                                pymtModeSQLiteStatementUpdate.bindDouble(3, stock.stockId);

                                pymtModeSQLiteStatementUpdate.executeInsert();
                            } else {
                                pymtModesSQLiteStatementInsert.bindDouble(1, stock.stockId);
                                pymtModesSQLiteStatementInsert.bindString(2, stock.itemName);
                                pymtModesSQLiteStatementInsert.bindString(3, stock.batchNo);

                                pymtModesSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    pymtModesSQLiteStatementInsert.close();
                    pymtModeSQLiteStatementUpdate.close();
                }




    /********************** Items **********************/

                if (masterData.taxes != null && masterData.taxes.size() > 0) {
                    // taxes holds Item objects, which are written to item keyed by id. inStock is
                    // bound as a double, e.g. 25 becomes 25.0.
                    for (int i = 0; i < masterData.taxes.size(); i++) {
                        Item item = masterData.taxes.get(i);
                        if (item != null) {

                            if (recordExists(database, item.id, itemTable, "i_id")) {

                                itemSQLiteStatementUpdate.bindString(1, item.name);
                                itemSQLiteStatementUpdate.bindDouble(2, item.inStock);
                                itemSQLiteStatementUpdate.bindString(3, item.uom);
                                itemSQLiteStatementUpdate.bindString(4, item.active);
                                itemSQLiteStatementUpdate.bindDouble(5, item.id);

                                itemSQLiteStatementUpdate.executeInsert();

                            } else {


                                itemSQLiteStatementInsert.bindDouble(1, item.id);
                                itemSQLiteStatementInsert.bindString(2, item.name);
                                itemSQLiteStatementInsert.bindDouble(3, item.inStock);
                                itemSQLiteStatementInsert.bindString(4, item.uom);
                                itemSQLiteStatementInsert.bindString(5, item.active);

                                itemSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    itemSQLiteStatementInsert.close();
                    itemSQLiteStatementUpdate.close();
                }



    /********************** Product Items **********************/

                if (masterData.users != null && masterData.users.size() > 0) {
                    // users holds ProdItem objects, which are written to prod_item keyed by
                    // prodItemId. The three ids and quantity are bound as doubles; only active is
                    // bound as text.
                    for (int i = 0; i < masterData.users.size(); i++) {
                        ProdItem prodItem = masterData.users.get(i);
                        if (prodItem != null) {

                            if (recordExists(database, prodItem.prodItemId, prodItemTable, "pi_id")) {

                                prodItemSQLiteStatementUpdate.bindDouble(1, prodItem.productId);
                                prodItemSQLiteStatementUpdate.bindDouble(2, prodItem.itemId);
                                prodItemSQLiteStatementUpdate.bindDouble(3, prodItem.quantity);
                                prodItemSQLiteStatementUpdate.bindString(4, prodItem.active);
                                prodItemSQLiteStatementUpdate.bindDouble(5, prodItem.prodItemId);

                                prodItemSQLiteStatementUpdate.executeInsert();

                            } else {

                                prodItemSQLiteStatementInsert.bindDouble(1, prodItem.prodItemId);
                                prodItemSQLiteStatementInsert.bindDouble(2, prodItem.productId);
                                prodItemSQLiteStatementInsert.bindDouble(3, prodItem.itemId);
                                prodItemSQLiteStatementInsert.bindDouble(4, prodItem.quantity);
                                prodItemSQLiteStatementInsert.bindString(5, prodItem.active);

                                prodItemSQLiteStatementInsert.executeInsert();

                            }
                        }
                    }

                    prodItemSQLiteStatementInsert.close();
                    prodItemSQLiteStatementUpdate.close();
                }


                // Reached only when no section threw. Sections skipped because their list was null
                // or empty still count as finished.
                written = true;
            } catch (Exception e) {
                // The exception is printed, and the false return tells the caller that the batch
                // stopped partway.
                e.printStackTrace();
            } finally {
                // Every statement compiled at the top is passed here, whether the batch finished
                // or stopped early in some section.
                closeStatements(hsnMasterSQLiteStatementInsert, hsnStateMapSQLiteStatementInsert, productSQLiteStatementInsert,
                        stateSQLiteStatementInsert, promoSQLiteStatementInsert, prodPromoSQLiteStatementInsert,
                        pymtModesSQLiteStatementInsert, itemSQLiteStatementInsert, prodItemSQLiteStatementInsert,
                        hsnMastersSQLiteStatementUpdate, hsnStateMapSQLiteStatementUpdate, productSQLiteStatementUpdate,
                        stateSQLiteStatementUpdate, promoSQLiteStatementUpdate, prodPromoSQLiteStatementUpdate,
                        pymtModeSQLiteStatementUpdate, itemSQLiteStatementUpdate, prodItemSQLiteStatementUpdate);
                // Closing here ends this batch's use of the handle fetched at the top of the lock
                // block.
                if (database != null) {
                    database.close();
                }
            }
            // Returned after the finally block has run, so the value reflects only whether the
            // catch was entered.
            return written;
        }

    }


    /**
     * Returns true when at least one row in table has columnName equal to id. For example, id 42,
     * table "item" and column "i_id" build SELECT COUNT(*) from item WHERE i_id= ? with 42.0
     * bound; a count of 1 returns true and 0 returns false. A null database falls back to
     * DatabaseProvider.
     */
    public boolean recordExists(SQLiteDatabase database, int id, String table, String columnName) {

        SQLiteStatement sqLiteStatement = null;
        try {

            // fall back to the shared database when none is given
            sqLiteStatement = (database == null ? DatabaseProvider.getDatabase() : database).compileStatement(
                    "SELECT COUNT(*) from " + table + " WHERE " + columnName + "= ?");

            // The int id is widened to a double for binding, e.g. 42 binds as 42.0, matching how
            // writeBatch binds most keys.
            sqLiteStatement.bindDouble(1, id);

            // COUNT(*) always yields exactly one row, so simpleQueryForLong returns the count, 0
            // when nothing matches.
            long count = sqLiteStatement.simpleQueryForLong();

            // Any count above zero counts as existing, including a key present in several rows.
            if (count > 0)
                return true;

        } catch (Exception ee) {

            // A failed query is printed and falls through to false, so writeBatch then takes the
            // insert path for that row.
            ee.printStackTrace();
        } finally {
            // finally runs before the early true return completes, so the statement is closed on
            // every path.
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }

        return false;
    }

    /**
     * Closes each statement in the order given. writeBatch calls it from its finally block with
     * all eighteen statements it compiled.
     */
    private void closeStatements(SQLiteStatement... statements) {
        for (SQLiteStatement statement : statements) {
            statement.close();
        }
    }

}

/*
 * Builds a ShopDetails sales summary from a stream reply, reusing ShopDetails' general fields.
 * Five totals from the decoded "text" object go into shopName, address, phone, email and gstNo,
 * and five required arrays go into paymentModes, discounts, sales, purchases and returns. A sixth
 * array, CounterWiseSaleDetails, is optional and fills payments when present. Parsing happens once
 * in the constructor: "$200" takes this path, "$100" and "$300" keep the text after the first dash
 * in message2, and any JSONException clears data so getResultCode falls to 0.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.CounterSale;
import com.obdarix.pos.teatime.model.Option;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.ShopDetails;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesReportResponse extends ServiceResponse {

    private ShopDetails data;
    String message2;

    public SalesReportResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // message2 is null when the $200 branch failed or no prefix matched, so this can return
        // null.
        return data != null ? data : message2;
    }

    @Override
    public int getResultCode() {
        return data != null ? 1 : 0;
    }

    @Override
    public Object getError() {
        return this.message2;
    }

    private void parse(InputStream is) {

        String result = readStream(is);

        try {
            JSONObject response = new JSONObject(result);
            if(response.getString("type").startsWith("$200")){

                // data is assigned before any field is read, so a JSONException further down
                // leaves a partly filled object, which the catch block then discards.
                data = new ShopDetails();
                // "text" is a JSON object encoded as a string and is parsed again here.
                JSONObject jb = new JSONObject(response.getString("text"));
                data.shopName = jb.getString("TodaySale");
                data.address = jb.getString("YesterdaySale");
                data.phone = jb.getString("LastMonthSale");
                data.email = jb.getString("CurrentMonthSale");
                data.gstNo = jb.getString("SaleAvg");

                // The day and month lists share the same three keys and both become Option
                // objects; NoofItemSale is read into optionId with getInt, so a count getInt
                // cannot read drops the whole report.
                JSONArray lsd = jb.getJSONArray("LastTenDaysSale");
                for(int i=0;i<lsd.length();i++){
                    JSONObject jbSale = lsd.getJSONObject(i);

                    Option option = new Option();
                    option.label = jbSale.getString("Date");
                    option.saleValue = jbSale.getString("TotalSaleValue");
                    option.optionId = jbSale.getInt("NoofItemSale");

                    data.paymentModes.add(option);
                }

                JSONArray lmd = jb.getJSONArray("LastTenMonthsSales");
                for(int i=0;i<lmd.length();i++){
                    JSONObject jbSale = lmd.getJSONObject(i);

                    Option option = new Option();
                    option.label = jbSale.getString("Date");
                    option.saleValue = jbSale.getString("TotalSaleValue");
                    option.optionId = jbSale.getInt("NoofItemSale");

                    data.discounts.add(option);
                }

                // Only the daily top-five list reads Date; the monthly and yearly blocks below do
                // not set product.date.
                JSONArray tfd = jb.getJSONArray("TopFiveDailySoldProducts");
                for(int i=0;i<tfd.length();i++){
                    JSONObject jbSale = tfd.getJSONObject(i);

                    Product2 product = new Product2();
                    product.date = jbSale.getString("Date");
                    product.name = jbSale.getString("ProductName");
                    product.price = jbSale.getString("ProductPrice");
                    product.id = jbSale.getInt("ProductId");
                    product.noOfItemSold = jbSale.getInt("NoOfItemSold");

                    data.sales.add(product);
                }

                JSONArray tfm = jb.getJSONArray("TopFiveMonthlySoldProducts");
                for(int i=0;i<tfm.length();i++){
                    JSONObject jbSale = tfm.getJSONObject(i);

                    // Same four keys as the yearly block below; the two differ only in the source
                    // array and the target list, purchases here and returns there.
                    Product2 product = new Product2();
                    product.name = jbSale.getString("ProductName");
                    product.price = jbSale.getString("ProductPrice");
                    product.id = jbSale.getInt("ProductId");
                    product.noOfItemSold = jbSale.getInt("NoOfItemSold");

                    data.purchases.add(product);
                }

                JSONArray tfy = jb.getJSONArray("TopFiveYearlySoldProducts");
                for(int i=0;i<tfy.length();i++){
                    JSONObject jbSale = tfy.getJSONObject(i);

                    Product2 product = new Product2();
                    product.name = jbSale.getString("ProductName");
                    product.price = jbSale.getString("ProductPrice");
                    product.id = jbSale.getInt("ProductId");
                    product.noOfItemSold = jbSale.getInt("NoOfItemSold");

                    data.returns.add(product);
                }

                // The has() check makes this the one optional section: a reply without it still
                // yields data, with data.payments left as ShopDetails built it.
                if(jb.has("CounterWiseSaleDetails")){
                   JSONArray jsCounter = jb.getJSONArray("CounterWiseSaleDetails");
                    for(int i=0;i < jsCounter.length();i++){
                        JSONObject jbCounter = jsCounter.getJSONObject(i);
                        CounterSale counterSale = new CounterSale();
                        // All seven counter values, the sale counts included, are read with
                        // getString and stored as strings.
                        counterSale.counterName = jbCounter.getString("CounterName");
                        counterSale.cardAmount = jbCounter.getString("CardAmnt");
                        counterSale.cashAmount = jbCounter.getString("CashAmnt");
                        counterSale.saleAmount = jbCounter.getString("TotalAmnt");
                        counterSale.cashQuantity = jbCounter.getString("CashSaleCnt");
                        counterSale.cardQuantity = jbCounter.getString("CardSaleCnt");
                        counterSale.cashAtCounter = jbCounter.getString("CounterCash");
                        data.payments.add(counterSale);
                    }
                }


            }else if (response.getString("type").startsWith("$100")) {
                message2 = response.getString("type");
                // For "$100-abc" the first dash is at index 4, giving "abc"; with no dash, indexOf
                // is -1 and the whole type is kept.
                message2 = message2.substring(message2.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                message2 = response.getString("type");
                message2 = message2.substring(message2.indexOf("-") + 1);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // message2 stays null after such a failure, so getError returns null as well.
            data = null;
        }
    }
}

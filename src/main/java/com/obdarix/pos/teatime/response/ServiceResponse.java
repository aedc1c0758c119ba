/*
 * Base for the reply parsers and the factory that picks one per API endpoint. create builds the
 * subclass for an endpoint, and that subclass consumes the whole stream in its constructor.
 * Callers then read getResultCode for pass or fail, getResult for data, and getError for the
 * server's error text. readStream is the shared step that turns the stream into one string before
 * JSON parsing.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.api.ApiEndpoint;
import com.obdarix.pos.teatime.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xml.sax.helpers.DefaultHandler;

public abstract class ServiceResponse extends DefaultHandler
{

        public Boolean failed = false;
        public String message = "";

        /**
         * Parses eagerly, so the stream is fully read and closed before this returns. A null
         * endpoint makes the switch throw NullPointerException.
         */
        public static ServiceResponse create(ApiEndpoint endpoint, InputStream inputStream) {
                switch (endpoint) {
                        case WS_TEST: {
                                // WS_TEST has no parser, so it breaks out to the null return
                                // below.
                                break;
                        }

                        case WS_AUTHENTICATE_USER: {
                                return new UserLoginResponse(inputStream);
                        }
                        case WS_GET_STATUSLIST: {
                                return new StatusListResponse(inputStream);
                        }
                        case WS_STOREITEMS_STOCK: {
                                return new ItemListResponse(inputStream);
                        }
                        case WS_SYNC_MASTERS: {
                                return new SyncTimeResponse(inputStream);
                        }
                        case WS_PROGRESS_MASTERS: {
                                return new MasterDataResponse(inputStream);
                        }
                        case WS_SAVE_SALES: {
                                return new KeyValueResponse(inputStream);
                        }
                        case WS_GET_REPORTS: {
                                return new SalesReportResponse(inputStream);
                        }
                        case WS_GET_GRNDETAILS: {
                                return new GrnDetailsResponse(inputStream);
                        }
                        case WS_GET_STOCK_STATUS: {
                                return new StockResponse(inputStream);
                        }
                        case WS_LOWSTOCK_REPORT: {
                                return new LowStockResponse(inputStream);
                        }

                        case WS_GET_BILLDETAILS: {
                                return new BillDetailsResponse(inputStream);
                        }

                        case WS_GET_ALLBILLS: {
                                return new AllBillsResponse(inputStream);
                        }

                        case WS_SALES_PUSH: {
                                return new SalesPushResponse(inputStream);
                        }

                        case WS_SAVE_INVENTORY:
                        case WS_SAVE_ITEM_INVENTORY:
                        case WS_SAVE_STORE_ORDER:
                        case WS_SAVE_USERCASH:
                        case WS_CREATE_UPDATE_PRODUCT:
                        case WS_SAVE_STORE_ORDER_STATUS:
                        {
                                // These endpoints need only a pass-or-fail flag and a text body,
                                // so they share GenericResponse.
                                return new GenericResponse(inputStream);
                        }

                        case WS_GET_PRODUCT_BATCHES: {
                                return new StockStatusResponse(inputStream);
                        }

                        case WS_GET_ALL_STORE_ORDERS: {
                                return new StoreOrdersResponse(inputStream);
                        }
                        case WS_SAVE_COMBO:
                        case WS_SAVE_PROMO:
                        case WS_UPDATE_PROMO:
                                case WS_UPDATE_STOCK:
                        {
                                // These endpoints also use GenericResponse, just like the group
                                // above.
                                return new GenericResponse(inputStream);
                        }

                        case WS_VERSION_CHECK:
                        case WS_SAVE_STOREPRODUCTS_STATUS:
                        case WS_SAVE_PRODUCT_PRICE:
                        {
                                // These endpoints likewise get GenericResponse.
                                return new GenericResponse(inputStream);
                        }

                        case WS_GET_STOREPRODUCTS: {
                                return new StoreProductsResponse(inputStream);
                        }



                }

                // Reached for WS_TEST and for any endpoint not listed, so callers must check for
                // null before reading results.
                return null;
        }



        /**
         * In every subclass shown, this gives the parsed data on success and the error text or
         * null on failure.
         */
        public abstract Object getResult();

        public abstract Object getError();

        /**
         * In the subclasses shown, the code is 1 for success and 0 for failure.
         */
        public abstract int getResultCode();

        /**
         * Reads the stream to its end and returns its text, or "" for a null stream; the stream is
         * closed in every case.
         */
        protected String readStream(InputStream resultStream) {
                StringBuilder builder = new StringBuilder();
                if (resultStream != null) {
                        BufferedReader reader = null;
                        try {
                                // InputStreamReader without a charset decodes with the platform
                                // default.
                                reader = new BufferedReader(new InputStreamReader(resultStream));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                        // readLine strips line terminators, so a body
                                        // "{\n\"a\":1}" is returned as "{\"a\":1}".
                                        builder.append(line);
                                }
                        } catch (IOException e) {
                                // An IOException midway is swallowed, and the text read so far is
                                // returned.
                                e.printStackTrace();
                        } finally {
                                if (reader != null) {
                                        try {
                                                reader.close();
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }

                        // Logs the entire body at info level whenever Logger is enabled.
                        Logger.logInfo("AlexServiceLog", builder.toString());

                        return builder.toString();
                }

                // For a null stream the result is "", which new JSONObject rejects with
                // JSONException, so every shown subclass ends in its failure state.
                return "";
        }
}

/*
 * Turns a login reply into a UserDetails record with its list of roles, or into an error text in
 * message4, parsing once in the constructor. A "$200" type prefix decodes the "text" string as a
 * JSON object, copies eighteen string keys into UserDetails and then maps each "roles" entry to a
 * Customer in data.roles. Every key is required; a missing one clears data through the catch, so
 * getResultCode is 1 only for a complete login object.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Customer;
import com.obdarix.pos.teatime.model.UserDetails;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginResponse extends ServiceResponse {

    private UserDetails data;
    String message4;

    public UserLoginResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // message4 is null after a failed $200 parse or an unknown prefix, so this can return
        // null.
        return data != null ? data : message4;
    }

    @Override
    public int getResultCode() {
        return data != null ? 1 : 0;
    }

    @Override
    public Object getError() {
        return this.message4;
    }

    private void parse(InputStream is) {

        String result = readStream(is);

        try {

            JSONObject response = new JSONObject(result);
            if(response.getString("type").startsWith("$200")){

                // Assigned first; a missing key below is caught and data is cleared again, so the
                // reply gives code 0.
                data = new UserDetails();
                // The user object is encoded inside the "text" string and is parsed a second time.
                JSONObject user = new JSONObject(response.getString("text"));
                // All eighteen fields are read with getString, so ids such as user_id and store_id
                // end up as strings, while role_id below is read as an int.
                data.userId = user.getString("user_id");
                data.storeId = user.getString("store_id");
                data.vendorId = user.getString("vendor_id");
                data.stateId = user.getString("state_id");
                data.userName = user.getString("name");
                data.userType = user.getString("rolecd");
                data.secKey = user.getString("sec_key");
                data.udid = user.getString("udid");
                data.message = user.getString("message");
                data.userCode = user.getString("user_code");

                data.storeCode = user.getString("store_code");
                data.storeName = user.getString("store_name");
                data.storeDescription = user.getString("store_desc");
                data.address = user.getString("store_address");
                data.phone = user.getString("phone");
                data.gstNo = user.getString("GSTNO");
                data.keyValue1 = user.getString("key_value1");
                data.keyValue2 = user.getString("key_value2");

                JSONArray roles = user.getJSONArray("roles");

                for(int i=0;i<roles.length();i++){
                    JSONObject rl = roles.getJSONObject(i);

                    // Roles reuse Customer: role_id goes into customerId, name into customerName
                    // and code into mobile.
                    Customer role = new Customer();
                    role.customerId = rl.getInt("role_id");
                    role.customerName = rl.getString("name");
                    role.mobile = rl.getString("code");

                    data.roles.add(role);
                }

            } else if(response.getString("type").startsWith("$100")){
                message4 = response.getString("type");
                // For "$100-abc" the first dash is at index 4, so message4 becomes "abc"; with no
                // dash, the whole type is kept.
                message4 = message4.substring(message4.indexOf("-") + 1);
            }else if(response.getString("type").startsWith("$300")){
                message4 = response.getString("type");
                message4 = message4.substring(message4.indexOf("-") + 1);
            }

        } catch (JSONException e) {
            // message4 is never set on the $200 path, so after this getError also returns null.
            data = null;
            e.printStackTrace();
        }
    }
}

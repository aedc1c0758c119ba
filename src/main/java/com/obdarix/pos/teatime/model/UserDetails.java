package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

/**
 * The signed-in user and the store, as the login reply gives them. userType holds the role code
 * that decides the next screen. Text fields start empty and roles empty.
 */
public class UserDetails extends BaseModel
{
    public String userId = "";
    public String userName = "";
    public String userType = "";
    public String userCode = "";
    public String storeId = "";
    public String vendorId = "";
    public String stateId = "";
    public String secKey = "";
    public String udid = "";
    public String message = "";
    public String storeCode = "";
    public String storeName = "";
    public String storeDescription = "";
    public String address = "";
    public String phone = "";
    public String gstNo = "";
    public String keyValue1 = "";
    public String keyValue2 = "";

    public String companyName = "";
    public String email = "";
    public String token = "";
    public String expiry = "";
    public String currency = "";
    public String timezone = "";
    public String serverTime = "";
    public String version = "";

    public ArrayList<Customer> roles = new ArrayList<>();


    public UserDetails() {
    }
}

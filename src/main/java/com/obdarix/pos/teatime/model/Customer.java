/*
 * Data holder for an id, name and mobile number; unlike the BaseModel types it is not
 * Serializable.
 */
package com.obdarix.pos.teatime.model;

public class Customer
{
        public int customerId = 0;
        public String customerName = "";
        public String mobile = "";


        public Customer() {
        }
}

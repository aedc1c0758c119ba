/*
 * Serializable brand record with id, name, code and description; a fresh instance holds 0 and
 * empty strings, never null.
 */
package com.obdarix.pos.teatime.model;

public class Brand extends BaseModel
{
        public int brandId = 0;
        public String brandName = "";
        public String brandCode = "";
        public String brandDescription = "";


        public Brand() {
        }
}

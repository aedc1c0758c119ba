package com.obdarix.pos.teatime.model;

/**
 * Serializable option record holding an id, name, value, label and sale value; the strings default
 * to empty.
 */
public class Option extends BaseModel
{
        public String optionName = "";
        public int optionId = 0;
        public String value = "";
        public String label = "";
        public String saleValue = "";

        public Option() {
        }
}

/*
 * Serializable category record with id, name, code and description, defaulting to 0 and empty
 * strings.
 */
package com.obdarix.pos.teatime.model;

public class Category extends BaseModel
{
        public int categoryId = 0;
        public String categoryName = "";
        public String code = "";
        public String description = "";


        public Category() {
        }
}

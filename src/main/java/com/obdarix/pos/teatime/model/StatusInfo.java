/*
 * Serializable id and name pair, both held as strings and empty by default.
 */
package com.obdarix.pos.teatime.model;

public class StatusInfo extends BaseModel
{
    public String statusId = "";
    public String statusName = "";


    public StatusInfo() {
    }


}

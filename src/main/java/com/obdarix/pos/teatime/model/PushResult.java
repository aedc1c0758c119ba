/*
 * Serializable status and message pair, both strings defaulting to empty.
 */
package com.obdarix.pos.teatime.model;

public class PushResult extends BaseModel
{
    public String status = "";
    public String message = "";


    public PushResult() {
    }
}

/*
 * Empty common supertype that makes its subclasses Serializable.
 */
package com.obdarix.pos.teatime.model;

import java.io.Serializable;

public class BaseModel implements Serializable
{
}

/*
 * Plain, non-Serializable tally of counts, amounts and quantities; amount and discount are doubles
 * while total is an int.
 */
package com.obdarix.pos.teatime.model;

public class Totals
{
        public int count = 0;
        public int index = 0;
        public String label = "";
        public double amount = 0.0;
        public double discount = 0.0;
        public int quantity = 0;
        public int total = 0;

        public Totals() {
        }
}

/*
 * Stand-in for the chart library, which no registry serves here: only the type that
 * SalesDashboardActivity's value formatter names. Not the library's code.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

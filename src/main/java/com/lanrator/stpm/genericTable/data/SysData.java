/*
 * An empty class with no fields or methods.
 */
package com.lanrator.stpm.genericTable.data;

public class SysData {
}

/*
 * Declares test, an empty public class with no fields or methods.
 */
package com.solrofen.plbce.activity;

public class test {
}

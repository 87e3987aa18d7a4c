/*
 * Callback interface receiving a pair of result codes or user credentials.
 */
package com.solrofen.plbce.entity;

public interface ZoomObserver {
	public void onResult(int code, int extraCode);
	public void onCredentials(String user, String pwd);

}

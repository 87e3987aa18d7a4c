/*
 * Plain holder for one ordered resource, filled per item by OrderRequestInfo.fromJson.
 */
package com.solrofen.plbce.entity;

public class OrderInfo {
	public String mResourceName;
	public String mRecordUrl;
	public String mResourceUuid;
	public String mPlayUrl;
	public String mResourceId;

}

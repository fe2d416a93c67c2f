/*
 * Shop profile. ShopID, UserName and Domain have getters only. The contact and display fields can
 * also be set.
 */
package com.mirevo.bw.b.model;

/**
 * 店铺信息
 */
public class ShopInfoModel {
	/**
	 * A fresh instance has ShopID 0, since no code here assigns it.
	 */
	private int ShopID;
	private String UserName;
	private String Name;
	private String Domain;
	private String Logo;
	private String QQ;
	private String Mobile;
	private String AddressStreet;

	public int getShopID() {
		return ShopID;
	}

	public String getUserName() {
		return UserName;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getDomain() {
		return Domain;
	}

	public String getLogo() {
		return Logo;
	}

	public void setLogo(String logo) {
		Logo = logo;
	}

	public String getQQ() {
		return QQ;
	}

	public void setQQ(String qq) {
		QQ = qq;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getAddressStreet() {
		return AddressStreet;
	}

	public void setAddressStreet(String addressStreet) {
		AddressStreet = addressStreet;
	}
}

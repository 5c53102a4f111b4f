/*
 * Holds one camera's connection and capability settings and can be passed between Android
 * components as a Parcelable. Only the serial, the validation code, the name, four capability
 * flags, the camera number and the quality travel through the parcel, so id, username, password,
 * refCode, cameraType and index come back as defaults after unparceling. Boolean flags are stored
 * as primitives but exposed through boxed getters and setters.
 */
package com.welvera.camera.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HikDevice implements Parcelable {

	/**
	 * Used by Parcel to rebuild instances through the protected constructor.
	 */
	public static final Creator<HikDevice> CREATOR = new Creator<HikDevice>() {
		@Override
		public HikDevice createFromParcel(Parcel in) {
			return new HikDevice(in);
		}

		@Override
		public HikDevice[] newArray(int size) {
			return new HikDevice[size];
		}
	};
	private int id;
	private String uid;
	private String username;
	private String password;
	private String refCode;
	private String name;
	private String validationCode;
	private boolean isPtzCamera;
	private boolean hasPrivacyMask;
	private boolean hasTaskSupport;
	private boolean hasTalkSupport;
	private int cameraNumber;
	private int quality;
	private String cameraType;
	private int index;

	public HikDevice() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later value.
	 */
	protected HikDevice(Parcel in) {
		uid = in.readString();
		validationCode = in.readString();
		name = in.readString();
		// Each flag is one byte: 1 for true, 0 for false.
		isPtzCamera = in.readByte() != 0;
		hasPrivacyMask = in.readByte() != 0;
		hasTaskSupport = in.readByte() != 0;
		hasTalkSupport = in.readByte() != 0;
		cameraNumber = in.readInt();
		quality = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(validationCode);
		dest.writeString(name);
		dest.writeByte((byte) (isPtzCamera ? 1 : 0));
		dest.writeByte((byte) (hasPrivacyMask ? 1 : 0));
		dest.writeByte((byte) (hasTaskSupport ? 1 : 0));
		dest.writeByte((byte) (hasTalkSupport ? 1 : 0));
		dest.writeInt(cameraNumber);
		dest.writeInt(quality);
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The serial and the uid are the same field, so setSerial and setUid overwrite each other.
	 */
	public String getSerial() {
		return uid;
	}

	public void setSerial(String serial) {
		this.uid = serial;
	}

	public String getValidationCode() {
		return validationCode;
	}

	/**
	 * Writes the same field as setValidationCode.
	 */
	public void setVerificationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getPtzCamera() {
		return isPtzCamera;
	}

	/**
	 * The boxed argument is unboxed on assignment, so passing null throws NullPointerException;
	 * the same holds for the other Boolean setters.
	 */
	public void setPtzCamera(Boolean ptzCamera) {
		isPtzCamera = ptzCamera;
	}

	public Boolean getHasPrivacyMask() {
		return hasPrivacyMask;
	}

	public void setHasPrivacyMask(Boolean hasPrivacyMask) {
		this.hasPrivacyMask = hasPrivacyMask;
	}

	public Boolean getHasTaskSupport() {
		return hasTaskSupport;
	}

	public void setHasTaskSupport(Boolean hasTaskSupport) {
		this.hasTaskSupport = hasTaskSupport;
	}

	public Boolean getHasTalkSupport() {
		return hasTalkSupport;
	}

	public int getCameraNum() {
		return cameraNumber;
	}

	public void setCameraNum(int cameraNum) {
		this.cameraNumber = cameraNum;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIndex() {
		return index;
	}

	public String getCameraType() {
		return cameraType;
	}

	public void setCameraType(String cameraType) {
		this.cameraType = cameraType;
	}

	public String getRefCode() {
		return refCode;
	}

	public void setRefCode(String refcode) {
		this.refCode = refcode;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
}

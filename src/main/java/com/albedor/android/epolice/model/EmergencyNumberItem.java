package com.albedor.android.epolice.model;

import java.io.Serializable;

/**
 * One entry of the emergency numbers list: a title and the number to call, which may be missing.
 */
public class EmergencyNumberItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private String number;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

}

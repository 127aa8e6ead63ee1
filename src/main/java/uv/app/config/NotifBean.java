/*
 * Holds one notification's fields as strings, each with a getter and setter; every field starts
 * null. All fields are Strings, which are serializable, so the whole bean can go into an Intent
 * extra. A field added later must also be serializable or marked transient.
 */
package uv.app.config;

import java.io.Serializable;

/**
 * One notification; Serializable so that it travels in an Intent to ViewNotifActivity.
 */
public class NotifBean implements Serializable {
	private String title, msg1, msg2, link, date, company, isBan;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg1() {
		return msg1;
	}

	public void setMsg1(String msg1) {
		this.msg1 = msg1;
	}

	public String getMsg2() {
		return msg2;
	}

	public void setMsg2(String msg2) {
		this.msg2 = msg2;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getIsBan() {
		return isBan;
	}

	public void setIsBan(String isBan) {
		this.isBan = isBan;
	}
}

/*
 * Plain data holder for one lottery entry: result text, company and date, all strings, plus a
 * numeric id set through setId. The no-argument constructor leaves every string null and the id 0.
 */
package uv.app.config;

/**
 * One set of lottery numbers (or a result) for a company and date.
 */
public class LotteryBean {
	private int id;
	private String result, company, date;

	public LotteryBean() {
	}

	public LotteryBean(String result, String company, String date) {
		this.result = result;
		this.company = company;
		this.date = date;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

/*
 * Holds an id, a company, a date and a result, with no accessors.
 */
package uv.app.config;

public class LotterNotifBean {
	private int id;
	private String company,date,result;
}

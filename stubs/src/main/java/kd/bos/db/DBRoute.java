// Stand-in: the platform's database route; every route is the one stand-in database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute();

	public static DBRoute of(String name) {
		return basedata;
	}
}

/*
 * Stand-in for the platform's database route, written from the project's calls: every route name
 * ("scm", "SCM", ...) goes to the one H2 database that DB opens.
 */
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getRouteKey() {
        return name;
    }
}

/*
 * Stand-in for the platform's URL service, written from the project's calls: the domain context
 * URL is the system property pm.domain.url.
 */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("pm.domain.url", "http://localhost:8080/ierp");
    }
}
